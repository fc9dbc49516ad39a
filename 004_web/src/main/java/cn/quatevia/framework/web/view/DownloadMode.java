package cn.quatevia.framework.web.view;

/**
 * How a download is presented; only these two modes exist.
 */
public enum DownloadMode {
	INLINE,//内联式下载
	OPTION//选项卡下载
}
