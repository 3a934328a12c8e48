/*
 * Timer task that asks the given BrushyView for a redraw on each run.
 */
package no.melvono.pulse.brushy;

import java.util.TimerTask;

public class UpdateTask extends TimerTask {
	
	private BrushyView view;

	public UpdateTask(BrushyView view) {
		this.view = view;
	}

	@Override
	public void run() {

		view.postInvalidate();


		
	}

}
