/*
 * Serves a plugin packaged as a zip by extracting it to .unzip/<name> beside the archive and then
 * working as the folder loader over that directory. The constructor passes null to the parent so
 * the folder init is skipped, then setFile records the archive and its timestamp, and init
 * extracts or reuses the directory before setting it as the web root. isChange reports whether the
 * archive has been modified since it was recorded.
 */
package jex.web.sys.plugin.loader.zip;

import java.io.File;
import java.io.IOException;

import jex.util.JexUtil;
import jex.util.file.FileUtil;
import jex.web.sys.plugin.loader.IPluginFileLoader;
import jex.web.sys.plugin.loader.folder.PluginFileLoaderForFolder;

import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 功能:Plugin文件读取管理
 */
public class PluginFileLoaderForUnZip extends PluginFileLoaderForFolder implements IPluginFileLoader {

    private long _lZipFileTime = -1;
    private File _file = null;
    private ZipFile _zipFile = null;

    public PluginFileLoaderForUnZip(File file) throws IOException {
        super(null);
        setFile(file);
        init();
    }

    protected ZipFile getZipFile() {
        return _zipFile;
    }

    protected File getFile() {
        return _file;
    }

    @Override
    public boolean isChange() {
        if (_lZipFileTime != -1 && _file != null) {
            if (_lZipFileTime < _file.lastModified()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private void init() throws IOException {
        try {
            if (getFile() == null || !getFile().exists()) {
                return;
            }

            String strName = getFile().getName();
            // Drops the last four characters as the extension, so "shop.zip" becomes "shop".
            strName = strName.substring(0, strName.length() - 4);
            File target = new File(getFile().getParentFile(), ".unzip" + File.separator + strName);
            // An existing extraction newer than the archive is reused without unpacking.
            if (target.exists() && getFile().lastModified() < target.lastModified()) {
                super.setWebRoot(target);
                return;
            }
            // Extracts into a temporary sibling first; the old directory is moved to ".del", the
            // new one moved into place, then the old one deleted.
            File targetUnzip = new File(getFile().getParentFile(), ".unzip" + File.separator + strName + ".unzip");
            FileUtil.unZipFile(getFile(), targetUnzip);
            if (target.exists()) {
                File fileDel = new File(getFile().getParentFile(), ".unzip" + File.separator + strName + ".del");
                FileUtil.move(target, fileDel);
                FileUtil.move(targetUnzip, target);
                FileUtil.delete(fileDel);
            } else {
                FileUtil.move(targetUnzip, target);
            }
            super.setWebRoot(target);
        } catch (Exception mue) {
            if (LOG.isError()) {
                LOG.error(mue.getMessage(), mue);
            }
            // Failures are logged and rethrown, so construction fails.
            throw mue;
        }
    }

    protected void setFile(File f) throws IOException {
        if (f != null) {
            _lZipFileTime = f.lastModified();
        }
        _file = f;
        // The archive stays open until destroy, although classes and files are read from the
        // extracted directory.
        _zipFile = new ZipFile(getFile());
    }

    @Override
    public void destroy() {
        JexUtil.close(_zipFile);
        _zipFile = null;
        super.destroy();
    }

}
