/*
 * Access levels as distinct powers of two, ALL at default 0; OTP shares 16 with SYSTEM_ADMIN.
 */
package jex.web.sys.plugin;

public enum WebPluginAuth {
	ALL, USER{
		public int getLevel( ){ return 1; };
	},DEVELOPER{
		public int getLevel( ){ return 2; };
	},TESTER{
		public int getLevel( ){ return 4; };
	},ADMIN{
		public int getLevel( ){ return 8; };
	},SYSTEM_ADMIN{
		public int getLevel( ){ return 16; };
	},OTP{
		public int getLevel( ){ return 16; };
	};
	
	public int getLevel( ){
		return 0;
	};
}
