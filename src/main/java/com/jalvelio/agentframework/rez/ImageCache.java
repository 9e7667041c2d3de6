/*
 * Turns AppImage constants into Swing icons, loading each one at most once and keeping it in an
 * EnumMap for the life of the class. A file in the install directory's images folder wins over the
 * class path resource of the same name, and an image found in neither becomes an empty icon.
 * getIcon is synchronized, so threads asking for the same image share one lookup.
 */
package com.jalvelio.agentframework.rez;

import java.io.File;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.ImageIcon;

/** Loads the program's images once, from the install directory's images folder or else the class path. */
public final class ImageCache {

	/**
	 * Re-exports some of the AppImage constants under this class for callers that name images
	 * through ImageCache.
	 */
	public static final AppImage ACCOUNT_UPGRADE_TB = AppImage.ACCOUNT_UPGRADE_TB;
	public static final AppImage BACKUP_TB = AppImage.BACKUP_TB;
	public static final AppImage CALCULATE_TB = AppImage.CALCULATE_TB;
	public static final AppImage DISK = AppImage.DISK;
	public static final AppImage EXCLUDED_DISK = AppImage.EXCLUDED_DISK;
	public static final AppImage EXCLUDED_FILE = AppImage.EXCLUDED_FILE;
	public static final AppImage EXCLUDED_FOLDER = AppImage.EXCLUDED_FOLDER;
	public static final AppImage FILE = AppImage.FILE;
	public static final AppImage FOLDER = AppImage.FOLDER;
	public static final AppImage HELP_TB = AppImage.HELP_TB;
	public static final AppImage ICON = AppImage.ICON;
	public static final AppImage INCLUDED_DISK = AppImage.INCLUDED_DISK;
	public static final AppImage INCLUDED_EXCLUDED = AppImage.INCLUDED_EXCLUDED;
	public static final AppImage INCLUDED_FILE = AppImage.INCLUDED_FILE;
	public static final AppImage INCLUDED_FOLDER = AppImage.INCLUDED_FOLDER;
	public static final AppImage LOG_SUMMARY_DISABLED_TB = AppImage.LOG_SUMMARY_DISABLED_TB;
	public static final AppImage LOG_SUMMARY_TB = AppImage.LOG_SUMMARY_TB;
	public static final AppImage OPTIONS_TB = AppImage.OPTIONS_TB;
	public static final AppImage PLUGIN_DESELECTED = AppImage.PLUGIN_DESELECTED;
	public static final AppImage PLUGIN_EXCLUDED = AppImage.PLUGIN_EXCLUDED;
	public static final AppImage PLUGIN_INCLUDED = AppImage.PLUGIN_INCLUDED;
	public static final AppImage PLUGIN_INCLUDED_EXCLUDED = AppImage.PLUGIN_INCLUDED_EXCLUDED;
	public static final AppImage PLUGIN_SELECTED = AppImage.PLUGIN_SELECTED;
	public static final AppImage POWERED_TB = AppImage.POWERED_TB;
	public static final AppImage RESTORE_TB = AppImage.RESTORE_TB;
	public static final AppImage SCHEDULE_TB = AppImage.SCHEDULE_TB;
	public static final AppImage SEARCH_TB = AppImage.SEARCH_TB;
	public static final AppImage SERVER = AppImage.SERVER;
	public static final AppImage SOME_SELECTED = AppImage.SOME_SELECTED;
	public static final AppImage SOME_SELECTED_DISK = AppImage.SOME_SELECTED_DISK;

	private static final Map<AppImage, ImageIcon> ICONS = new EnumMap<AppImage, ImageIcon>(AppImage.class);

	private ImageCache() {
	}

	private static File fileOf(AppImage image) {
		// IMAGES_DIR has neither a location setting nor a parent, so this always resolves to the
		// install directory's images folder, which is not created when missing.
		return new File(Files.getFile(AppFile.IMAGES_DIR), image.getFilename());
	}

	public static boolean exists(AppImage image) {
		// Checks the same two places getIcon reads, so it returns false exactly when getIcon would
		// hand back an empty icon.
		return fileOf(image).isFile() || ImageCache.class.getResource("/images/" + image.getFilename()) != null;
	}

	/** The image's icon; an empty icon when the image is missing. */
	public static synchronized ImageIcon getIcon(AppImage image) {
		ImageIcon result = ICONS.get(image);
		// A missing image is cached as an empty icon too, so an image file added later is not
		// picked up until the class is loaded again.
		if (result == null) {
			File file = fileOf(image);
			URL resource = ImageCache.class.getResource("/images/" + image.getFilename());
			result = file.isFile() ? new ImageIcon(file.getPath()) : resource != null ? new ImageIcon(resource) : new ImageIcon();
			ICONS.put(image, result);
		}
		return result;
	}
}
