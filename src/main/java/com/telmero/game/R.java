package com.telmero.game;

public final class R {
	private R() {
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static int ic_launcher = 0x7f080000;
	}

	public static final class string {
		private string() {
		}

		public static int game_services_project_id = 0x7f090012;
	}
}
