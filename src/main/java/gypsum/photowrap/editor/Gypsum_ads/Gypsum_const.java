package gypsum.photowrap.editor.Gypsum_ads;

/**
 * The app's ad settings: whether the ad wiring runs, and the placement ids it asks for.
 */
public class Gypsum_const
{
	public static final boolean isActive_adMob = true;

	public static final String FB_BANNER_PUB_ID = "FB_BANNER_PLACEMENT_ID";
	public static final String FB_INTRESTITIAL_AD_PUB_ID1 = "FB_INTERSTITIAL_PLACEMENT_ID";
	public static final String INTRESTITIAL_AD_PUB_ID1 = "ADMOB_INTERSTITIAL_UNIT_ID";
	public static final String AD_MOB_BANNER_AD_PUB_ID = "ADMOB_BANNER_UNIT_ID";
}
