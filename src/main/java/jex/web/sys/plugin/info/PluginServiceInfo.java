/*
 * Describes a web service that is backed by a plugin. The constructor picks the code manager. When
 * the plugin exists, service files, service checks and configuration are read through the plugin;
 * otherwise they fall back to the base class. loadFileInfo resolves the service's action class and
 * view servlet from the plugin, and it fails only if neither can be found. destory shuts down the
 * view servlet before the base class cleans up.
 */
package jex.web.sys.plugin.info;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import jex.data.JexData;
import jex.enums.JexDataType;
import jex.enums.JexServiceType;
import jex.sys.JexSystem;
import jex.task.ITask;
import jex.util.DomainUtil;
import jex.util.code.GroupCodeManager;
import jex.util.code.ICodeManager;
import jex.util.config.Config;
import jex.web.sys.WebServiceInfo;

/**
 * 插件服务信息
 */
public class PluginServiceInfo extends WebServiceInfo {
	/**
	 * 构造函数
	 */
	public PluginServiceInfo(final IPluginInfo info) {
		_info = info;
		// With no plugin, or a plugin that has no code manager, only the system code manager is
		// used. Otherwise the plugin's manager and the system manager are grouped, and the
		// plugin's manager is added first.
		if (_info == null || _info.getCodeManager() == null) {
			_code = JexSystem.getClassManager().getCodeManager();
		} else {
			GroupCodeManager code = new GroupCodeManager();
			code.addCodeManager(_info.getCodeManager());
			code.addCodeManager(JexSystem.getClassManager().getCodeManager());
			_code = code;
		}
	}

	/**
	 * 取传入数据
	 */
	public JexData createInputData() {
		// Returns null when there is no rule, or when the rule has neither input nor output items.
		// One non-empty side is enough to build data through the base class.
		if (this.getRule() == null
				|| ((this.getRule().getInputDataItems() == null || this.getRule().getInputDataItems().length == 0) && (this.getRule().getOutputDataItems() == null || this.getRule()
						.getOutputDataItems().length == 0))) {
			return null;
		}
		return super.createInputData();
	}

	/**
	 * 取文件中的信息
	 */
	protected void loadFileInfo(final Config config) {
		// Loads the action class only when none is set yet and the plugin reports one. Load
		// failures are ignored so that the view can still be tried.
		if (getServiceClass() == null && getPluginInfo().hasAction(this)) {
			try {
				setServiceClass(getPluginInfo().loadPluginActionClass(this));
				// The service method is looked up by the name "execute" on the loaded action
				// class.
				super.setServiceMethod(DomainUtil.getServiceMethodInfo(this.getId(), getServiceClass(), "execute"));
			} catch (Throwable t) {
				// 取不到不处理
			}
		}
		if (getPluginInfo().hasView(this)) {
			try {
				// The servlet config is named with the service id plus "_VIEW" (id ORDER gives
				// ORDER_VIEW) and uses the plugin manager's servlet context.
				HttpServlet servlet = (HttpServlet) getPluginInfo().loadPluginViewClass(this).newInstance();
				PluginServletConfig pconfig = new PluginServletConfig(this.getId() + "_VIEW", getPluginInfo().getPluginManager().getServletContext());
				servlet.init(pconfig);
				_servletView = servlet;
			} catch (Throwable t) {
				// 取不到不处理
			}
		}
		// The only failure case here: neither an action class nor a view servlet was obtained. The
		// message includes the plugin folder.
		if (getServiceClass() == null && _servletView == null) {
			throw new RuntimeException(this.getId() + " Action & View Not Found! " + getPluginInfo().getPluginPath());
		}
	}

	/**
	 * 取插件信息
	 */
	public IPluginInfo getPluginInfo() {
		return _info;
	}

	/**
	 * 取Action实例
	 */
	public ITask getPluginAction() throws InstantiationException, IllegalAccessException, ServletException,
			ClassNotFoundException {

		// Prefers an existing service instance. Otherwise each call creates a new instance from
		// the service class, and it returns null if neither exists.
		if (super.getServiceInstance() != null) {
			return (ITask) super.getServiceInstance();
		}

		if (getServiceClass() != null) {
			return (ITask) getServiceClass().newInstance();
		}
		return null;
	}

	/**
	 * 取插件中定义的Servlet
	 */
	public HttpServlet getPluginView() throws IOException {
		return _servletView;
	}

	/**
	 * 取全局配置
	 */
	public Config getConfig() {

		// The plugin's jex-config, when present, overrides the base configuration.
		if (getPluginInfo() != null && getPluginInfo().getJexConfig() != null) {
			return getPluginInfo().getJexConfig();
		}
		return super.getConfig();
	}

	/**
	 * 代码管理器
	 */
	public ICodeManager getCodeManager() {
		return _code;
	}

	/**
	 * 取服务文件信息
	 */
	public InputStream getInputStream(final JexServiceType type, final String id) throws IOException {

		// With a plugin present, the plugin's result is returned as is, even if it is null, with
		// no fallback to the base class.
		if (getPluginInfo() != null) {
			return getPluginInfo().getServiceInputStream(type, id);
		}
		return super.getInputStream(type, id);
	}

	/**
	 * 包含服务信息
	 */
	public boolean hasService(final JexServiceType type, final String id) {

		if (getPluginInfo() != null) {
			return getPluginInfo().hasService(type, id);
		}
		return super.hasService(type, id);
	}

	/**
	 * 未定义
	 */
	public Config getExtendInfoConfig() {
		return null;
	}

	/**
	 * 取强制跳转的Target
	 */
	public String getForceTarget(final JexDataType type) {
		return PluginTargetManager.getInstance().getForceTarget(type, getPluginInfo());
	}

	/**
	 * 中止 (插件视图Servlet也中止)
	 */
	public void destory() {
		// The view servlet is destroyed before the base class tears down the service.
		if (_servletView != null) {
			_servletView.destroy();
		}
		super.destory();
	}

	private static final long serialVersionUID = -2376687138517676574L;
	private ICodeManager _code = null;
	private IPluginInfo _info = null;
	private HttpServlet _servletView = null;
}
