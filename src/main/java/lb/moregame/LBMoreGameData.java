/*
 * Builds the in-memory catalog behind the more-games dialog: the constructor fills a list of ten
 * AppInfo entries and a list of three BannerInfo entries, and the getters hand out those same list
 * objects. AppInfo carries each entry's texts, URLs and an Android package/activity pair parsed
 * from a "package|activity" launch string. It asks LBMoreGameApkInstaller whether that package is
 * installed, and starts the app through an explicit Intent, falling back to opening its URL
 * through WJUtils when the launch throws. BannerInfo and ShotcutInfo add nothing to AppInfo.
 */
package lb.moregame;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import wj.utils.WJUtils;

public class LBMoreGameData {
	private List<AppInfo> appInfoList = new ArrayList<AppInfo>(); // 大图
	private List<BannerInfo> bannerInfoList = new ArrayList<BannerInfo>(); // 顶部图
	
	public LBMoreGameData() {
        // Entries 0 to 5 are APK downloads with an icon; entries 6 to 9 point at a web page with
        // urlIsApk false, so when not installed their download button shows Get and opens the
        // page.
        for(int i = 0; i < 10; i++) {
            AppInfo appInfo = new AppInfo();
            
            if(i < 6) {
                // The suffix i+1 gives IDs ending 1 to 6, one per entry; the download binder's
                // status, start, cancel and install calls all take this ID.
                appInfo.setAppID("MR7VW5JM15YHY" + (i+1));
                appInfo.setAppName("公主宠物宫殿：皇家小马" + (i+1));
                appInfo.setAppDescription("当公主来到小马的魔法世界，会发生什么趣事呢？一起去看看。");
                appInfo.setIconUrl("http://moregame.studio.example/icons/1091993742.png");
                appInfo.setAppUrl("http://p.gdown.baidu.com/e898a609c4b4866b338f420ac2acbc18b25ffcdafa072106fc477851296a0b73b62be8cbe10bbf8b7446fad30f624e7be18923f46ef9224e1e401dcb038bc6e72aff53f9bf8c08fd28a97069fe6da7bd53012268158bd77813809f8c37646b6bf68b5878d5532b17df93d65d0ded703ffb162cf4786bb432addfca930f60618ae27dcd6662915d3bf4483e65728235d68bdeae9454acee004f0c9677ab3991a51b6012cd9d2d2bb05309626f386f9ed5");
                appInfo.setUrlIsApk(true);
                // setLaunchUrl is what fills packageName and activityName; without it
                // isAppInstalled answers false and runApp falls back to the URL.
                appInfo.setLaunchUrl("com.libii.royalpony|com.libii.royalpony.UnityPlayerNativeActivity");
            } else {
                appInfo.setAppID("appId" + (i+1));
                appInfo.setAppName((i + 1) + ".莉比小公主的完美沙滩之旅");
                appInfo.setAppDescription("五彩缤纷的贝壳、晶莹细小的沙子，无一不是大自然的馈赠。快来尽情体验吧！");
                appInfo.setAppUrl("http://cn.bing.com");
                appInfo.setUrlIsApk(false);
                appInfo.setLaunchUrl("XXXcom.libii.perfectbeachday|com.libii.AppActivity");
            }
            
            appInfoList.add(appInfo);
        }
        
        // Only the banner at i == 0 gets an ID, name, icon and APK URL; the other two keep just
        // the web URL, with urlIsApk false and no launch names.
        for(int i = 0; i < 3; i++) {
            BannerInfo bannerInfo = new BannerInfo();
            bannerInfo.setAppUrl("http://cn.bing.com");
            
            if(i == 0) {
                // With i at 0 the ID ends in 1, the same ID as the first list entry, so the banner
                // and that row ask the download binder about one ID.
                bannerInfo.setAppID("MR7VW5JM15YHY" + (i+1));
                bannerInfo.setAppName("公主宠物宫殿：皇家小马");
                bannerInfo.setAppDescription("当公主来到小马的魔法世界，会发生什么趣事呢？一起去看看。");
                bannerInfo.setIconUrl("http://moregame.studio.example/icons/1091993742.png");
                bannerInfo.setAppUrl("http://p.gdown.baidu.com/e898a609c4b4866b338f420ac2acbc18b25ffcdafa072106fc477851296a0b73b62be8cbe10bbf8b7446fad30f624e7be18923f46ef9224e1e401dcb038bc6e72aff53f9bf8c08fd28a97069fe6da7bd53012268158bd77813809f8c37646b6bf68b5878d5532b17df93d65d0ded703ffb162cf4786bb432addfca930f60618ae27dcd6662915d3bf4483e65728235d68bdeae9454acee004f0c9677ab3991a51b6012cd9d2d2bb05309626f386f9ed5");
                bannerInfo.setUrlIsApk(true);
                bannerInfo.setLaunchUrl("com.libii.royalpony|com.libii.royalpony.UnityPlayerNativeActivity");
            }
            
            bannerInfoList.add(bannerInfo);
        }
	}
	
	/**
	 * Returns the live list, not a copy; the dialog adapter indexes into it by row position.
	 */
	public List<AppInfo> getAppInfoList() {
		return appInfoList;
	}
	
	public List<BannerInfo> getBannerInfoList() {
		return bannerInfoList;
	}

	/**
	 * Adds no members, so it behaves exactly as AppInfo.
	 */
	static public class BannerInfo extends AppInfo {
	    
	}
	
	static public class ShotcutInfo extends AppInfo {
        
    }
	
	static public class AppInfo {
		private String appID; // 应用id
		private String appName; // 应用名称
		private String appDescription; // 应用说明
		private String appUrl; // 应用地址
		private String iconUrl; // 图标地址
		private int iconVersion; // 应用icon版本号
		private boolean urlIsApk; // 地址是否是安装包
		private String packageName; // android 包名
		private String activityName; // android启动的Activity名称

		private Bitmap iconBitmap;
		
		/**
		 * Null or empty packageName answers false without asking the installer; otherwise the
		 * answer comes from the installer's package list, which the dialog refreshes before
		 * building this data.
		 */
		public boolean isAppInstalled(Context context) {
			if(packageName == null || packageName.length() == 0) {
				return false;
			} else {
				return LBMoreGameApkInstaller.isAppInstalled(packageName);
			}
		}
		
		/**
		 * Any exception from building or starting the explicit Intent, such as
		 * ActivityNotFoundException when the activity is absent, sends the user to appUrl instead.
		 */
		public void runApp(Context context) {
			try {
				ComponentName componentName = new ComponentName(packageName, activityName);
				Intent intent = new Intent();
				intent.setComponent(componentName);
				context.startActivity(intent);
			} catch (Exception e) {
				WJUtils.openURL(getAppUrl());
			}
		}
		
		public void openAppUrl() {
	        WJUtils.openURL(getAppUrl());
		    
		}
		
		/**
		 * split takes a regex, so the bar is escaped to match literally; "a.b|a.b.Main" gives
		 * package "a.b" and activity "a.b.Main". With fewer than two parts both fields stay
		 * unchanged, and parts after the second are ignored.
		 */
		public void setLaunchUrl(String launchUrl) {
		    String []values = launchUrl.split("\\|");
		    if(values.length >= 2) {
		        setPackageName(values[0]);
		        setActivityName(values[1]);
		    }
		}
		
		public String getIconUrl() {
            return iconUrl;
        }
        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }
        
		public String getAppID() {
			return appID;
		}

		public void setAppID(String appID) {
			this.appID = appID;
		}

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public String getAppDescription() {
			return appDescription;
		}

		public void setAppDescription(String appDescription) {
			this.appDescription = appDescription;
		}

		public String getAppUrl() {
			return appUrl;
		}

		public void setAppUrl(String appUrl) {
			this.appUrl = appUrl;
		}

		public boolean isUrlIsApk() {
			return urlIsApk;
		}

		public void setUrlIsApk(boolean urlIsApk) {
			this.urlIsApk = urlIsApk;
		}

		public String getPackageName() {
			return packageName;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public String getActivityName() {
			return activityName;
		}

		public void setActivityName(String activityName) {
			this.activityName = activityName;
		}

		public Bitmap getIconBitmap() {
			return iconBitmap;
		}

		public void setIconBitmap(Bitmap iconBitmap) {
			this.iconBitmap = iconBitmap;
		}
		
	}
}
