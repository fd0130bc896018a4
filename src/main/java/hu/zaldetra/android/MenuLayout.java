/*
 * Menu bar that shows one sub-menu panel at a time and reacts to its buttons. menuLayouts maps a
 * menu button id, or 0 for the default panel, to the panel it opens. The static visibleIndex holds
 * the current key across instances. changeLayout shows that panel and reattaches this view as the
 * click listener of every view tagged "clickable". onClick toggles panels, updates the loop and
 * speed choices, and handles the exit from the gif panel. The change methods swap icons so that
 * only the selected option looks selected.
 */
package hu.zaldetra.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import gypsum.photowrap.editor.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuLayout extends RelativeLayout implements View.OnClickListener
{
	public MenuLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs); 
        mInflater = LayoutInflater.from(context); 
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.MenuLayout,0, 0);
        // Only the first XML-built instance sets the static index, from attribute index 0 of the
        // MenuLayout styleable with default 0; later instances keep the current menu.
        if(MenuLayout.visibleIndex == -1)
    		MenuLayout.visibleIndex = a.getInteger(0, 0);
    	a.recycle();
    	init(context);
	}
	
	/**
	 * Set only by the EditorActivity constructor; the two XML constructors leave both fields null.
	 */
	EditorActivity editorActivity;
	MenuLayout menuLayout;
	
	public MenuLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle); 
        mInflater = LayoutInflater.from(context); 
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.MenuLayout,0,0);
        if(MenuLayout.visibleIndex == -1)
    		MenuLayout.visibleIndex = a.getInteger(0, 0);
    	a.recycle();
    	init(context);
	}
	
	/**
	 * Key into menuLayouts for the panel being shown; -1 means not yet set.
	 */
	public static int visibleIndex = -1; 
	LayoutInflater mInflater;
 	@SuppressLint("UseSparseArrays")
	HashMap<Integer,Integer> menuLayouts = new HashMap<Integer, Integer>();

	public MenuLayout(EditorActivity context)
	{
		super(context);
		editorActivity = context;
		menuLayout = this;
        mInflater = LayoutInflater.from(context); 
		// Building from the activity always starts on the default panel.
		MenuLayout.visibleIndex = 0;
		init(context);
	}
	
	private void init(Context context)
	{
		// Inflates the menu into this view, fills the map, and then shows the panel for
		// visibleIndex.
		LayoutInflater.from(context).inflate(R.layout.partial_menu, this, true);
		if(menuLayouts.size() == 0)
		{
			menuLayouts.put(0, R.id.menu0);
			menuLayouts.put(R.id.buttonMenuCamera, R.id.menu1);
			menuLayouts.put(R.id.buttonMenuSettings, R.id.menu2);
			menuLayouts.put(R.id.buttonMenuSmudge, R.id.menu3);
			menuLayouts.put(R.id.buttonMenuGif, R.id.menu4);
			menuLayouts.put(R.id.buttonMenuSave, R.id.menu5);
			menuLayouts.put(R.id.buttonMenuGifCreate, R.id.menu6);
			// The gif exit button maps to the same panel as the Gif button.
			menuLayouts.put(R.id.buttonMenuGifExit, R.id.menu4);
		}

		changeLayout();
	}
	
	/**
	 * Resets all three size icons and then highlights only the one for brushSize 1..3; any other
	 * value leaves none highlighted. Lookup or cast failures are printed and swallowed.
	 */
	public void changeSize(int brushSize)
	{
		try
		{
			((ImageView)findViewById(R.id.buttonMenuSettingsSize1)).setImageResource(R.drawable.menu_edit_size1);
			((ImageView)findViewById(R.id.buttonMenuSettingsSize2)).setImageResource(R.drawable.menu_edit_size2);
			((ImageView)findViewById(R.id.buttonMenuSettingsSize3)).setImageResource(R.drawable.menu_edit_size3);
			switch(brushSize)
			{
				case 1: ((ImageView)findViewById(R.id.buttonMenuSettingsSize1)).setImageResource(R.drawable.menu_edit_size1_selected); break;
				case 2: ((ImageView)findViewById(R.id.buttonMenuSettingsSize2)).setImageResource(R.drawable.menu_edit_size2_selected); break;
				case 3: ((ImageView)findViewById(R.id.buttonMenuSettingsSize3)).setImageResource(R.drawable.menu_edit_size3_selected); break;
				default: break;
			}
		} 
		catch(Exception e)	{ e.printStackTrace(); }
	}
	
	/**
	 * Same pattern as changeSize, applied to the three hardness icons.
	 */
	public void changeHardness(int brushHardness)
	{
		try
		{
			((ImageView)findViewById(R.id.buttonMenuSettingsHardness1)).setImageResource(R.drawable.menu_edit_hardness1);
			((ImageView)findViewById(R.id.buttonMenuSettingsHardness2)).setImageResource(R.drawable.menu_edit_hardness2);
			((ImageView)findViewById(R.id.buttonMenuSettingsHardness3)).setImageResource(R.drawable.menu_edit_hardness3);
			switch(brushHardness)
			{
				case 1: ((ImageView)findViewById(R.id.buttonMenuSettingsHardness1)).setImageResource(R.drawable.menu_edit_hardness1_selected); break;
				case 2: ((ImageView)findViewById(R.id.buttonMenuSettingsHardness2)).setImageResource(R.drawable.menu_edit_hardness2_selected); break;
				case 3: ((ImageView)findViewById(R.id.buttonMenuSettingsHardness3)).setImageResource(R.drawable.menu_edit_hardness3_selected); break;
				default: break;
			}
		} 
		catch(Exception e)	{ e.printStackTrace(); }
	}

	/**
	 * Same pattern again, applied to the six smudge tools with indexes 1..6.
	 */
	public void changeSmudge(int index)
	{
		try
		{
			((ImageView)findViewById(R.id.buttonMenuSmudgeArrowAll)).setImageResource(R.drawable.menu_smudge_arrow_all);
			((ImageView)findViewById(R.id.buttonMenuSmudgeArrowWide)).setImageResource(R.drawable.menu_smudge_arrow_wide);
			((ImageView)findViewById(R.id.buttonMenuSmudgeArrowNarrow)).setImageResource(R.drawable.menu_smudge_arrow_narrow);
			((ImageView)findViewById(R.id.buttonMenuSmudgeTwirlLeft)).setImageResource(R.drawable.menu_smudge_twirl_left);
			((ImageView)findViewById(R.id.buttonMenuSmudgeTwirlRight)).setImageResource(R.drawable.menu_smudge_twirl_right);
			((ImageView)findViewById(R.id.buttonMenuSmudgeDelete)).setImageResource(R.drawable.menu_smudge_delete);
			switch(index)
			{
				case 1: ((ImageView)findViewById(R.id.buttonMenuSmudgeArrowAll)).setImageResource(R.drawable.menu_smudge_arrow_all_selected); break;
				case 2: ((ImageView)findViewById(R.id.buttonMenuSmudgeArrowWide)).setImageResource(R.drawable.menu_smudge_arrow_wide_selected); break;
				case 3: ((ImageView)findViewById(R.id.buttonMenuSmudgeArrowNarrow)).setImageResource(R.drawable.menu_smudge_arrow_narrow_selected); break;
				case 4: ((ImageView)findViewById(R.id.buttonMenuSmudgeTwirlLeft)).setImageResource(R.drawable.menu_smudge_twirl_left_selected); break;
				case 5: ((ImageView)findViewById(R.id.buttonMenuSmudgeTwirlRight)).setImageResource(R.drawable.menu_smudge_twirl_right_selected); break;
				case 6: ((ImageView)findViewById(R.id.buttonMenuSmudgeDelete)).setImageResource(R.drawable.menu_smudge_delete_selected); break;
				default: break;
			}
		} 
		catch(Exception e)	{ e.printStackTrace(); }
	}

	
	/**
	 * Shows one of the two loop buttons: 0 shows the boomerang button and 1 the plain loop button.
	 * onClick stores 0 for the loop button, so each click swaps to the other button.
	 */
	protected @SuppressLint("WrongConstant") void changeLoop(int index)
	{
		try
		{
			
			findViewById(R.id.buttonMenuGifLoop).setVisibility(RelativeLayout.GONE);
			findViewById(R.id.buttonMenuGifLoopBoomerang).setVisibility(RelativeLayout.GONE);
			switch(index)
			{
				case 0: findViewById(R.id.buttonMenuGifLoopBoomerang).setVisibility(RelativeLayout.VISIBLE); break;
				case 1: findViewById(R.id.buttonMenuGifLoop).setVisibility(RelativeLayout.VISIBLE); break;
				default: break;
			}
		} 
		catch(Exception e)	{ e.printStackTrace(); }
	}

	/**
	 * Values 0, 2 and 4 show speed buttons 3, 1 and 2. onClick stores 0 for button 1, 2 for button
	 * 2 and 4 for button 3, so clicking cycles 1, 3, 2, 1. Any other value hides all three.
	 */
	protected @SuppressLint("WrongConstant") void changeSpeed(int index)
	{
		try
		{
			
			findViewById(R.id.buttonMenuGifSpeed1).setVisibility(RelativeLayout.GONE);
			findViewById(R.id.buttonMenuGifSpeed2).setVisibility(RelativeLayout.GONE);
			findViewById(R.id.buttonMenuGifSpeed3).setVisibility(RelativeLayout.GONE);
			switch(index)
			{
				case 0: findViewById(R.id.buttonMenuGifSpeed3).setVisibility(RelativeLayout.VISIBLE); break;
				case 2: findViewById(R.id.buttonMenuGifSpeed1).setVisibility(RelativeLayout.VISIBLE); break;
				case 4: findViewById(R.id.buttonMenuGifSpeed2).setVisibility(RelativeLayout.VISIBLE); break;
				default: break;
			}
		} 
		catch(Exception e)	{ e.printStackTrace(); }
	}
	
	public void changeLayout(int newIndex)
	{
		visibleIndex = newIndex;
		changeLayout();
	}

	/**
	 * A key missing from the map changes nothing. Otherwise every panel is hidden and the chosen
	 * one shown. Each view tagged "clickable" in the whole window, not only this layout, then gets
	 * this as its listener again.
	 */
	private @SuppressLint("WrongConstant") void changeLayout()
	{
		if(menuLayouts.containsKey(visibleIndex))
		{
			for(int index:menuLayouts.values()) findViewById(index).setVisibility(RelativeLayout.GONE);
			findViewById(menuLayouts.get(visibleIndex) ).setVisibility(RelativeLayout.VISIBLE);
		
			for(View button:MenuLayout.getViewsByTag((ViewGroup)this.getRootView(), "clickable"))
				button.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view)
	{
		if(menuLayouts.containsKey(view.getId()))
		{
			// Clicking the active menu button again returns to key 0: pressing Settings twice
			// shows menu2, then menu0.
			visibleIndex = visibleIndex == view.getId() ?  0 : view.getId();
			changeLayout();
		}
		switch(view.getId())
		{
			// Exit has already switched panels above; it then removes the activity's web view and
			// morphs fully with a redraw.
			case R.id.buttonMenuGifExit:
				editorActivity.container.removeView(editorActivity.webView);
				editorActivity.webView = null;
				System.gc();
				editorActivity.m_liquifyC.Morph(1, true);
				break;
			case R.id.buttonMenuGifLoop:
				loopType = 0;
				changeLoop(loopType);
				break;
			case R.id.buttonMenuGifLoopBoomerang:
				loopType = 1;
				changeLoop(loopType);
				break;
			case R.id.buttonMenuGifSpeed1:
				speedType = 0;
				changeSpeed(speedType);
				break;
			case R.id.buttonMenuGifSpeed2:
				speedType = 2;
				changeSpeed(speedType);
				break;
			case R.id.buttonMenuGifSpeed3:
				speedType = 4;
				changeSpeed(speedType);
				break;
		}
	}

	
    /**
     * Depth-first walk in which matching descendants of a group are added before the group itself;
     * a tag matches only if it equals the given string.
     */
    private static ArrayList<View> getViewsByTag(ViewGroup root, String tag)
    {
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
        	final View child = root.getChildAt(i);
        	if (child instanceof ViewGroup)
        	{
        		views.addAll(getViewsByTag((ViewGroup) child, tag));
        	}

        	final Object tagObj = child.getTag();
        	if (tagObj != null && tagObj.equals(tag))
        	{
        		views.add(child);
        	}

        }
        return views;

    }

    int loopType = 0;
    int speedType = 0;

}
