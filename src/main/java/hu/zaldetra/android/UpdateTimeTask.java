package hu.zaldetra.android;

import java.util.TimerTask;

/**
 * Redraws its view while the view shows a movie, so the movie advances frame by frame.
 */
class UpdateTimeTask extends TimerTask
{
	private final CaricatureSurfaceView m_view;

	UpdateTimeTask(CaricatureSurfaceView view)
	{
		m_view = view;
	}

	@Override
	public void run()
	{
		if (m_view.m_showMovie)
			m_view.Draw();
	}
}
