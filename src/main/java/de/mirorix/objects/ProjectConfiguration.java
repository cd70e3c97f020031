package de.mirorix.objects;

/**
 * Project configuration delivered by the API; holds the info about the newest app version.
 */
public class ProjectConfiguration {
	private VersionInfo versionInfo;

	public ProjectConfiguration() {
	}

	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

	/**
	 * Newest published app version: version code, version name and where to get it.
	 */
	public static class VersionInfo {
		private int versionCode;
		private String versionName;
		private String url;

		public VersionInfo() {
		}

		public int getVersionCode() {
			return versionCode;
		}

		public String getVersionName() {
			return versionName;
		}

		/**
		 * Store address of the app; may be null.
		 */
		public String getUrl() {
			return url;
		}

		/**
		 * True when this version is newer than the given installed version code.
		 */
		public boolean isNewerThan(int installedVersionCode) {
			return versionCode > installedVersionCode;
		}
	}
}
