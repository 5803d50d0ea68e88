/*
 * Represents a plugin packaged as a zip or jar archive, and decides when its file loader is
 * created whether entries are read straight from the archive or from an unpacked copy. The choice
 * follows the manager's unzip setting; when that setting is neither off nor on, it depends on
 * whether the archive holds any .jsp file. The code manager is built lazily from whichever loader
 * is current. It is dropped on reload and destroy, so the next request builds it again.
 */
package jex.web.sys.plugin.info.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;

import jex.sys.excepiton.ExceptionManager;
import jex.util.code.DefaultCodeManagerForFile;
import jex.util.code.ICodeManager;
import jex.web.sys.plugin.IPluginManager;
import jex.web.sys.plugin.loader.IPluginFileLoader;
import jex.web.sys.plugin.loader.zip.PluginFileLoaderForUnZip;
import jex.web.sys.plugin.loader.zip.PluginFileLoaderForZip;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 
 * <p>Title : PluginInfoForZip</p>
 * <code>PluginInfoForZip</code> 클래스
 *
 *  jar 파일 형태의 플러그인 관련 정보를 관리하는 클래스
 *  
 * <p>Description : 플러그인 관련 정보 관리 객체</p>
 */
public class PluginInfoForZip extends AbstractPluginInfo {
    /** code manager */
    private ICodeManager _codeManager = null;

    /**
     * Constructor
     * @param path
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws ServletException
     */
    public PluginInfoForZip(File path) 
    throws IOException, ClassNotFoundException, ServletException, InstantiationException,
                IllegalAccessException {
        // With no manager, isUnZipOff and isUnZipOn both return false, so the loader choice falls
        // to hasJSP.
        this(null, path);
    }

    /**
     * Constructor
     * @param manager
     * @param path
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws ServletException
     */
    public PluginInfoForZip(IPluginManager manager, File path) 
    throws IOException, ClassNotFoundException, ServletException, InstantiationException,
                IllegalAccessException {
        // The base constructor reads the id and category and loads services through
        // getPluginFileLoader, so createPluginFileLoader runs before this constructor returns.
        super(manager, path);
    }

    /**
     * 코드 관리 객체 반환
     * @return ICodeManager
     */
    public ICodeManager getCodeManager() {
        if (_codeManager == null) {
            IPluginFileLoader loader = this.getPluginFileLoader();
            // An unpacked loader has a code folder on disk, so the file-based manager is used; any
            // other loader gets the archive-reading manager.
            if (loader instanceof PluginFileLoaderForUnZip)
                _codeManager = new DefaultCodeManagerForFile(((PluginFileLoaderForUnZip) loader).getCodeRoot().getAbsolutePath());
            else
                _codeManager = new PluginCodeManagerForZip(loader);
        }

        return _codeManager;
    }
    
    /**
     * Server(WAS) UnZipPlugin 설정
     * 
     * @return boolean
     */
    public boolean isUnZipOff() {
    	if(this.getPluginManager() != null && this.getPluginManager().getUnZipPluginType() == IPluginManager.VALUE_UNZIP_OFF) {
    		return true;
    	}

    	return false;
    }
    
    /**
     * WAS UnZipPlugin 설정
     * 
     * @return boolean
     */
    public boolean isUnZipOn() {
    	if(this.getPluginManager() != null && this.getPluginManager().getUnZipPluginType() == IPluginManager.VALUE_UNZIP_ON) {
    		return true;
    	}

    	return false;
    }
    
    /** 
     * @see jex.web.sys.plugin.info.impl.AbstractPluginInfo#createPluginFileLoader()
     */
    protected IPluginFileLoader createPluginFileLoader() {
    	try {
    		// Order matters: an explicit off wins even when the archive has JSPs. Example: with
    		// neither setting and an entry "web/a.jsp", hasJSP is true, so the unpacked loader is
    		// chosen.
    		if(isUnZipOff()) {
    			return new PluginFileLoaderForZip(this.getPluginPath());
    		} else if (isUnZipOn() || hasJSP()) {
    			return new PluginFileLoaderForUnZip(this.getPluginPath());
    		} else {
    			return new PluginFileLoaderForZip(this.getPluginPath());
    		}
    	} catch (IOException e) {
    		// createPluginFileLoader declares no checked exception, so the IOException from either
    		// loader constructor is rethrown as a runtime exception.
    		throw ExceptionManager.toJexRuntimeException(e);
		}
    }
    
    /**
     * 플러그인 압축 파일 내 JSP 파일 포함 여부
     * @return boolean
     */
    protected boolean hasJSP() {
        FileInputStream input = null;
        ZipInputStream zipInput = null;
        ZipEntry zentry = null;
        try {
        	// A missing archive returns false without opening any stream.
        	if(getPluginPath().exists()) {
	        	input = new FileInputStream(getPluginPath());
	        	zipInput = new ZipInputStream(input);
	        	
	        	String strFileName = null;
	        	while ((zentry = zipInput.getNextEntry()) != null) {
	                strFileName = zentry.getName();
	                // Skips directories and names without the .jsp suffix. It returns on the first
	                // match, and the finally block still closes both streams.
	                if(strFileName != null && !zentry.isDirectory() && strFileName.endsWith(".jsp")) {
	                	 return true;
	                }
	            }
        	}
        }
        catch (Throwable t) {
            // A read failure is logged and counts as having no JSP, so the direct zip loader is
            // used.
            if (LOG.isError())
            	LOG.error(t);
        }
        finally {
            if (zipInput != null)
                try {
                zipInput.close();
                }
                catch (Exception e) {
                }
            if (input != null)
                try {
                    input.close();
                }
                catch (Exception e) {
                }
        }
        return false;
	}

    /** 
     * drops the code manager of the old zip, then reloads
     * @see jex.web.sys.plugin.info.impl.AbstractPluginInfo#reload(IPluginFileLoader)
     */
    protected void reload(IPluginFileLoader loader) {
        // Cleared first because checkChange has already installed the new loader, so the next
        // getCodeManager builds from it and not from the destroyed one.
        _codeManager = null;
        super.reload(loader);
    }

    /** 
     * @see jex.web.sys.plugin.info.impl.AbstractPluginInfo#destroy()
     */
    public void destroy() {
        super.destroy();
        if (_codeManager != null) {
            ICodeManager tmp = _codeManager;
            _codeManager = null;
            // Only the archive-reading manager has a destroy step. The file-based one is just
            // dropped, and errors on destroy are ignored.
            if (tmp instanceof PluginCodeManagerForZip)
                try {
                    ((PluginCodeManagerForZip) tmp).destroy();
                }
                catch (Throwable e) {
                }
        }
    }

}
