package de.mirorix.routeguidance;

import de.mirorix.framework.AsynchronousTask;

/**
 * Builds the RouteCourse of a GuidanceInput (parsing the route and finding its crossings) off
 * the main thread.
 */
public class InitRouteGuidanceTask extends AsynchronousTask<GuidanceInput, Void, RouteCourse> {

	public interface IInitRouteGuidanceListener {
		public void onRouteGuidanceInitialized(RouteCourse course);
	}

	private IInitRouteGuidanceListener mListener;

	public InitRouteGuidanceTask(IInitRouteGuidanceListener listener) {
		mListener = listener;
	}

	@Override
	protected RouteCourse doInBackground(GuidanceInput... params) {
		if (params == null || params.length == 0 || params[0] == null) {
			return null;
		}
		return new RouteCourse(params[0]);
	}

	@Override
	protected void onPostExecute(RouteCourse course) {
		if (mListener != null) {
			mListener.onRouteGuidanceInitialized(course);
		}
	}
}
