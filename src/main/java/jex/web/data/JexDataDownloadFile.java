package jex.web.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jex.JexContext;
import jex.data.JexDataMap;
import jex.util.JexUtil;
import jex.util.file.FileUtil;

/**
 * <pre>
 * 다운로드 Data
 * </pre>
 */
public class JexDataDownloadFile extends JexDataMap {

	private static final long serialVersionUID = 7393432954202655420L;

	private File _file = null;

	private String _strFileName = null;

	private InputStream _inputStream = null;

	private boolean _bDeleteFile = true; //default file 삭제

	/**
	 * id(pageName)
	 */
	public JexDataDownloadFile(String id) {
		super(id);
	}

	/**
	 * <pre>
	 * id(pageName)
	 * 다운로드 파일
	 * </pre>
	 */
	public JexDataDownloadFile(String id, File file) {
		this(id, file, true);
	}

	/**
	 * <pre>
	 * id(pageName)
	 * 다운로드 파일
	 * isDeleteFile - 파일 삭제 여부
	 * </pre>
	 */
	public JexDataDownloadFile(String id, File file, boolean isDeleteFile) {
		super(id);
		setFile(file, isDeleteFile);
	}

	/**
	 * <pre>
	 * id(pageName)
	 * 다운로드 파일
	 * </pre>
	 */
	public JexDataDownloadFile(String id, InputStream inputStream) {
		super(id);
		setInputStream(inputStream);
	}

	/**
	 * 다운로드 파일 설정, 다운로드 파일이름은 파일 이름으로 설정한다.
	 */
	public void setFile(File file) {
		setFile(file, true);
	}

	/**
	 * <pre>
	 * 다운로드 파일 설정, 다운로드 파일이름은 파일 이름으로 설정한다.
	 * isDeleteFile - 파일 삭제 여부
	 * </pre>
	 */
	public void setFile(File file, boolean isDeleteFile) {
		if (file != null) {
			super.put("DOWNLOAD_FILE", file.getAbsolutePath());
			if (getFileName() == null) {
				setFileName(file.getName());
			}
		} else {
			super.remove("DOWNLOAD_FILE");
		}
		_file = file;
		_bDeleteFile = isDeleteFile;
		if (isDeleteFile) {
			if (JexContext.hasContext()) {
				JexContext.getContext().getResourceManager().addExtResource(file);
			}
		}
	}

	/**
	 * <pre>
	 * 다운로드 처리 후 파일을 삭제 여부
	 * return true - 파일 삭제
	 * </pre>
	 */
	public boolean isDeleteFile() {
		return _bDeleteFile;
	}

	/**
	 * <pre>
	 * 다운로드 요청 파일의 full path
	 * </pre>
	 */
	public String getFilePath() {
		return (getFile() != null) ? getFile().getAbsolutePath() : "File InputStream";
	}

	/**
	 * <pre>
	 * 다운로드 요청 파일
	 * </pre>
	 */
	public File getFile() {
		return _file;
	}

	/**
	 * <pre>
	 * stream 설정시 다운로드 파일명, 삭제 정책 설정 필요
	 * </pre>
	 */
	public InputStream getInputStream() throws IOException {
		if (_inputStream == null && _file != null) {
			_inputStream = new FileInputStream(_file);
		}
		return _inputStream;
	}

	/**
	 * <pre>
	 * stream 설정시 다운로드 파일명, 삭제 정책 설정 필요
	 * 다운로드후 inputstream	Close 됨
	 * </pre>
	 */
	public void setInputStream(InputStream inputStream) {
		if (inputStream != null) {
			super.put("DOWNLOAD_INPUTSTREAM", inputStream.toString());
		} else {
			super.remove("DOWNLOAD_INPUTSTREAM");
		}
		_inputStream = inputStream;
	}

	/**
	 * <pre>
	 * 다운로드시 파일 이름
	 * </pre>
	 */
	public String getFileName() {
		return _strFileName;
	}

	/**
	 * <pre>
	 * 다운로드시 파일 이름 설정
	 * </pre>
	 */
	public void setFileName(String fileName) {
		super.put("DOWNLOAD_FILE_NAME", fileName);
		_strFileName = fileName;
	}

	public void close() {
		if (_inputStream != null) {
			JexUtil.close(_inputStream);
		}
		if (_file != null && isDeleteFile()) {
			FileUtil.delete(_file);
		}
	}

	public long getSize() {
		try {
			if (_file != null) return _file.length();

			return _inputStream == null ? -1 : _inputStream.available();
		} catch (IOException e) {
			// 크기를 알 수 없음
		}
		return -1;
	}
}
