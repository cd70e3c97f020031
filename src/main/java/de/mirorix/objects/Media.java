package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Audio and video guide block of an object: {"audio": [{"url"}], "video": [{"url"}]}.
 */
public class Media {
	private ArrayList<MediaElement> audio;
	private ArrayList<MediaElement> video;

	public Media() {
	}

	/**
	 * May return null; callers read the first element.
	 */
	public ArrayList<MediaElement> getAudio() {
		return audio;
	}

	/**
	 * May return null; callers read the first element.
	 */
	public ArrayList<MediaElement> getVideo() {
		return video;
	}

	/**
	 * One media file.
	 */
	public static class MediaElement {
		private String url;

		public MediaElement() {
		}

		public String getUrl() {
			return url;
		}
	}
}
