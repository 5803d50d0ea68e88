package jex.web.sys.plugin.info.impl;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jex.util.code.DefaultCodeManagerForFile;
import jex.util.code.ICodeManager;
import jex.web.sys.plugin.IPluginManager;
import jex.web.sys.plugin.loader.IPluginFileLoader;
import jex.web.sys.plugin.loader.folder.PluginFileLoaderForFolder;

/**
 * 
 * <p>
 * Title : PluginInfoForFolder  
 * </p>
 * <p>
 * Description : 폴더형식의 Plugin 관리 객체  
 * </p>
 */
public class PluginInfoForFolder extends AbstractPluginInfo {
    /** code manager */
    private ICodeManager _code = null;

    /**
     * @param manager
     * @param context ServletContext
     * @param category
     * @param id
     * @param path
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws ServletException
     */
    public PluginInfoForFolder(IPluginManager manager, ServletContext context, String category, String id, File path)
            throws IOException, ClassNotFoundException, ServletException, InstantiationException, IllegalAccessException {
    	super(manager, path);
        if (this.getId() == null)
    		this.setId(id);
        
        if (this.getCategory() == null)
    		this.setCategory(category);
    }

    /**
     * 코드 관리 객체 반환
     * @return ICodeManager 
     */
    public ICodeManager getCodeManager() {
        if (_code == null)
            _code = new DefaultCodeManagerForFile(((PluginFileLoaderForFolder) this.getPluginFileLoader()).getCodeRoot().getAbsolutePath());

        return _code;
    }

    /**
     * 플러그인 파일 로더 객체 반환
     * @return PluginFileLoaderForFolder
     */
    protected IPluginFileLoader createPluginFileLoader() {
        return new PluginFileLoaderForFolder(this.getPluginPath());
    }

    /** 
     * @see jex.web.sys.plugin.info.impl.AbstractPluginInfo#destroy()
     */
    public void destroy() {
        super.destroy();
    }
}
