/*
 * Extension variant of PluginServiceInfo that only forwards the owning plugin info and adds no
 * behaviour.
 */
package jex.web.sys.plugin.extension;

import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.sys.plugin.info.PluginServiceInfo;

public class ExtensionServiceInfo extends PluginServiceInfo {
   private static final long serialVersionUID = -2003973640088664886L;

   public ExtensionServiceInfo(IPluginInfo info) {
      super(info);
   }
}
