/*
 * Builds plugin-info objects from disk in two layouts: a root of group folders that each hold
 * plugin folders, or a root of .zip files. Each candidate is wrapped in PluginInfoForFolder or
 * PluginInfoForZip. A candidate that fails to build is logged and skipped so the rest still load.
 * A single zip can also be loaded directly, and there failures propagate to the caller.
 */
package jex.web.sys.plugin.info;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.util.file.FileUtil;
import jex.web.sys.plugin.IPluginManager;
import jex.web.sys.plugin.info.impl.PluginInfoForFolder;
import jex.web.sys.plugin.info.impl.PluginInfoForZip;

/**
 * 插件信息 Loader
 */
public class PluginInfoLoader {
	/** ロガー **/
	private static JexLogger LOG = JexLogFactory.getLogger(PluginInfoLoader.class);

	/**
	 * 取文件夹型插件列表
	 */
	public static List<IPluginInfo> loadPluginForFolder(final IPluginManager manager, final ServletContext context, final File root) throws IOException, ClassNotFoundException,
			ServletException, InstantiationException, IllegalAccessException {

		List<IPluginInfo> result = new LinkedList<IPluginInfo>();

		File[] fileGroups = root.listFiles();
		// listFiles returns null when root is not a readable directory, which yields an empty
		// list.
		if (fileGroups == null) {
			return result;
		}

		File[] filePlugins = null;
		for (File group : fileGroups) {
			// Names starting with a dot are skipped, both for groups and for plugins inside them.
			if (group.getName().startsWith(".")) {
				continue;
			}
			filePlugins = group.listFiles();
			// A plain file at group level gives null from listFiles and is skipped.
			if (filePlugins == null) {
				continue;
			}
			IPluginInfo pluginInfo = null;
			for (File plugin : filePlugins) {
				if (plugin.getName().startsWith(".") == false) {
					try {
						// The group and plugin folder names are passed with the folder, so
						// root/a/b gives group a and plugin b.
						pluginInfo = new PluginInfoForFolder(manager, context, group.getName(), plugin.getName(), plugin);
					} catch (Throwable t) {
						if (LOG.isError()) {
							LOG.error(t);
						}
						continue;
					}
					result.add(pluginInfo);
				}
			}
		}
		return result;
	}

	/**
	 * 取Zip型插件列表
	 */
	public static List<IPluginInfo> loadPluginForZips(final IPluginManager manager, final ServletContext context, final File root) throws IOException, ClassNotFoundException,
			ServletException, InstantiationException, IllegalAccessException {

		List<IPluginInfo> result = new LinkedList<IPluginInfo>();

		File[] files = FileUtil.getFiles(root, false, new String[] { ".zip" });
		if (files == null) {
			return result;
		}

		IPluginInfo pluginInfo = null;
		for (File file : files) {
			try {
				pluginInfo = new PluginInfoForZip(manager, file);
			} catch (Throwable t) {
				if (LOG.isError()) {
					LOG.error(t);
				}
				continue;
			}
			result.add(pluginInfo);
		}
		return result;
	}


	/**
	 * 取Zip型插件信息
	 */
	public static IPluginInfo loadPluginForZip(final IPluginManager manager, final File pluginFile) throws IOException, ClassNotFoundException, ServletException, InstantiationException,
			IllegalAccessException {
		return new PluginInfoForZip(manager, pluginFile);
	}
}
