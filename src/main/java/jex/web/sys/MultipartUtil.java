package jex.web.sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import jex.JexContext;
import jex.data.JexData;
import jex.data.impl.JexDataFile;
import jex.data.item.DataItem;
import jex.enums.JexDataFieldType;
import jex.lib.com.oreilly.servlet.MultipartRequest;
import jex.lib.com.oreilly.servlet.UploadedFile;
import jex.lib.com.oreilly.servlet.multipart.FileRenamePolicy;
import jex.lib.com.oreilly.servlet.multipart.FileUploadPolicy;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.ResourceManager;
import jex.sys.JexSystem;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.util.base64.sauronsoftware.Base64;
import jex.util.file.FileUtil;
import jex.util.seq.impl.SeqForMemory;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;

/**
 * file upload 관련 기능을 제공한다. multipartrequest 관련 
 *
 */
public class MultipartUtil implements FileRenamePolicy, FileUploadPolicy {
	private final static JexLogger LOG = JexLogFactory.getLogger(MultipartUtil.class); 
	private final static String KEY_JEX_AJAX_FILE = "JEX_AJAX";
	private final static String KEY_JEX_AJAX_FILE2 = KEY_JEX_AJAX_FILE.toLowerCase();
	private final static String VALUE_JEX_AJAX_FILE = "FILE";

	private static SeqForMemory _fileSeq = new SeqForMemory("FILE", 6);
	private File _fileSavePath = null;
	private boolean _bCreateSavePath = false;
	/**
	 * Default limit is 1024*1024*1024 = 1,073,741,824 bytes; init replaces it with "maxsize" when
	 * that value converts to an int.
	 */
	private int _nMaxSize = 1024 * 1024 * 1024;
	private String _strEncoding = null;
	
	private Map<String, String> _config = null;
	
	/**
	 * 업로드된 파일 경로 리턴
	 * @return 업로드 파일 경로
	 */
	protected File getSavePath() {
		if (_fileSavePath==null) {
			String strTmp = _config!=null?_config.get("tmppath"):null;
			if (StringUtil.isBlank(strTmp)) {
				try {
					strTmp = FileUtil.createTempDirectory("fileUpoader", null, JexSystem.getTempPath()).getAbsolutePath();
					// Only a directory created here is flagged, so destroy never deletes a
					// configured tmppath or the "./" fallback.
					_bCreateSavePath = true;
				} catch (Exception e) {
					e.printStackTrace();
					strTmp = "./";
				}
			}
			_fileSavePath = new File(strTmp);
		}
		// Checked on every call, so a save directory removed after first use is created again.
		if (!_fileSavePath.exists()) {
			_fileSavePath.mkdirs();
		}
		return _fileSavePath;
	}

	/**
	 * 소멸
	 */
	public void destroy() {
		//생성했던 디렉토리를 지운다.
		if (_bCreateSavePath && _fileSavePath!=null && _fileSavePath.exists()) {
			FileUtil.delete(_fileSavePath);
			_fileSavePath = null;
			_bCreateSavePath = false;
		}
	}
	
	/**
	 * 초기화
	 * @param config 업로드시 사용할 설정 정보들 : 
	 * 업로드 할 임시 디렉토리(tmppath), 최대 업로드 크기(maxsize), 문자 인코딩(encoding)을 설정할 수 있다.
	 */
	public void init(Map<String, String> config) {
		this._config = config;
		_strEncoding = config.get("encoding");
		if (StringUtil.isBlank(_strEncoding)) {
			_strEncoding = JexSystem.getCharSet();
			if (StringUtil.isBlank(_strEncoding)) {
				// A blank charset becomes null so process falls back to the response encoding.
				_strEncoding = null;
			}
		}
		_nMaxSize = JexUtil.toInt(config.get("maxsize"), _nMaxSize);
	}
	
	/**
	 * 멀티파트 여부를 알아온다.
	 * @param request 서블릿 요청
	 * @return 멀티파트여부
	 */
	public boolean isMultipart(HttpServletRequest request) {
		String strContentType = request.getContentType();
		if (StringUtil.isBlank(strContentType)) strContentType = request.getHeader("content-type");
		// Prefix match, so a trailing "; boundary=..." parameter still counts as multipart.
		if (strContentType!=null && strContentType.startsWith("multipart/form-data")) {
			return true;
		}
		return false;
	}

	/**
	 * 파일 필드가 존재하는지를 알아온다.
	 * @param data 필드가 있는 데이터 객체
	 * @return 파일 업로드 필드 여부
	 */
	public boolean hasFileField(JexData data) {
		if (data!=null) {  
			DataItem item = null;
			int nMaxSize = data._getItemSize();
			for (int i = 0; i < nMaxSize; i++) {
				item = data._getDataItem(i); 	
				if (item.getFieldType()==JexDataFieldType.FILE) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	private boolean hasFileUploadField(HttpServletRequest request) {
		if (!(request instanceof WebRequest)) {
			return false;
		}
		WebRequest wrequest = (WebRequest)request;
		return hasFileField(wrequest.getJexData());
	}
	
	/**
	 * multipartrequest를 이용하여 처리한다.
	 * @param request 웹 요청 객체
	 * @param response 웹 응답 객체
	 * @throws IOException 예외
	 */
	public void process(WebRequest request, WebResponse response) throws IOException {
		// The marker header is looked up under both spellings of its name.
		boolean bAjaxFile = VALUE_JEX_AJAX_FILE.equalsIgnoreCase(request.getHeader(KEY_JEX_AJAX_FILE));
		if (!bAjaxFile) {
			bAjaxFile = VALUE_JEX_AJAX_FILE.equalsIgnoreCase(request.getHeader(KEY_JEX_AJAX_FILE2));
		}
		//parameter 가져오기
		if (LOG.isDebug()) {
			 LOG.debug(new StringBuilder("doFilter :: MultipartRequest start path :: ").append(getSavePath()).append(" maxsize :: ").append(_nMaxSize).append("  encoding :: ").append(_strEncoding!=null?_strEncoding:response.getCharacterEncoding()).append(" ajax_file :: ").append(bAjaxFile).toString());
		}
		MultipartRequest mrequest = null;
		// Parsing happens here and writes uploaded files to the save path; this object is passed
		// as both the rename and the upload policy.
		mrequest = new MultipartRequest(request, getSavePath().getAbsolutePath(), _nMaxSize, _strEncoding!=null?_strEncoding:response.getCharacterEncoding(), this, this);
		ResourceManager resourceManager = JexContext.getContext().getResourceManager();
		// 파라미터 목록을 가져온다 
		Enumeration enumeration = mrequest.getParameterNames();
		if (enumeration!=null) {
			Object objKey = null;
			while (enumeration.hasMoreElements()) {
				objKey = enumeration.nextElement();
				request.setParameter(objKey.toString(), mrequest.getParameterValues(objKey.toString()));
				if (LOG.isDebug()) {
					LOG.debug(new StringBuilder("doFilter :: MultipartRequest set :: ").append(objKey).toString());
				}
			}
		}
		enumeration = mrequest.getFileNames();
		if (enumeration!=null) {
			// A request carrying files is refused unless its JexData declares at least one FILE
			// field.
			if (!hasFileUploadField(request)) throw new IOException();
			Object objKey = null;
			//하나의 키값에 여러개의 파일들을 처리하기 위한 로직이다.
			Map<String, JexDataFile> mapFile = new ConcurrentHashMap<String, JexDataFile>();
			String strFileName = null;
			File fileTmp = null;
			JexDataFile jexFile = null;
			while (enumeration.hasMoreElements()) {
				objKey = enumeration.nextElement();
				if (LOG.isDebug()) {
					LOG.debug(new StringBuilder("doFilter :: MultipartRequest file start :: ").append(objKey).toString());
				}
				if (objKey==null) continue;
				UploadedFile[] uploadFiles = mrequest.getFiles(objKey.toString());
				if (uploadFiles==null) continue;
				// Reset per field so files of different fields are never chained together.
				jexFile = null;
				for (UploadedFile upload : uploadFiles) {
					strFileName = upload.getOriginalFileName();
					fileTmp = upload.getFile();
					// Parts without an original name or a stored file are skipped.
					if (strFileName==null || fileTmp==null) continue;
					if (bAjaxFile) {
						//ajax일경우 필터링 해준다.
						fileTmp = toFile(fileTmp);
					}
					// Each file is chained to the previous one of the same field, and every file
					// is registered with the resource manager.
					jexFile = new JexDataFile(jexFile, strFileName, fileTmp);
					resourceManager.addExtResource(jexFile);
				}
				if(jexFile != null) { // file 있는경우가 있다
					//가장 상단루트 file 객체만 store 한다.
					jexFile = jexFile.getRootFile();
					mapFile.put(jexFile.getUUId(), jexFile);
					//업로드 성공한 경우 입력된 파라미터에 uuid를 박아 놓는다.
					request.setParameter(objKey.toString(), jexFile.getUUId());
				}
			}
			// Maps each root file's UUID to that root file.
			request.setAttribute("__FILES__", mapFile);
			if (LOG.isDebug()) {
				LOG.debug(new StringBuilder("doFilter :: MultipartRequest file :: ").append(mapFile).toString());
			}
		}
	}

	/**
	 * input file field에서 넘어온 값이  base64로 인코된 값인지 검사 하고, base64로 json 처리된  request param가 넘어온 file 정보인  경우 file로 decode 해 준다.
	 * @param file 업로드된 파일 
	 * @return Base64로 디코드한 파일
	 * @throws IOException 예외
	 */
	private File toFile(File file)  throws IOException {
		// A missing file is returned unchanged.
		if (!file.exists()) return file;
		InputStream in = null;  
		OutputStream out = null;
		try {
			in = new FileInputStream(file);
			// The header bytes up to the first ',' or newline are consumed here, so the decode
			// below starts after them; for "data:text/plain;base64,SGk=" only "SGk=" is decoded.
			String strHeader = findHeader(in).toLowerCase();
			if (strHeader.indexOf("base64") == -1) {
				return file;
			}
			// The decoded copy sits beside the original, named with a ".base64" suffix.
			File fileResult = new File(file.getParent(), file.getName()+".base64");
			out = new FileOutputStream(fileResult);
			if (LOG.isDebug()) {
				LOG.debug(new StringBuilder(file.getName()).append("== base64 decode= =>").append(fileResult.getName()).toString());
			}
			Base64.decode(in, out);
			out.flush();
			// Closed before the delete so the file is not held open, and nulled so finally does
			// not close it twice.
			in.close();
			in = null;	
			FileUtil.delete(file);
			return fileResult;
		} finally {
			if (in!=null) try {in.close();} catch (Throwable e) {}
			if (out!=null) try {out.close();} catch (Throwable e) {}
		}
	}

	/**
	 * base64 헤더 판독 
	 * @param in 입력 스트림
	 * @return 헤더문자열
	 * @throws IOException  예외
	 */
	private String findHeader(InputStream in)  throws IOException {
		StringBuilder sb = new StringBuilder();
		// Bytes are cast straight to char, and without a ',' or newline the whole file is read.
		for (int n; (n=in.read())!=-1;)
			if (n==',' || n=='\n') break;
			else sb.append((char)n);
		return sb.toString();
	}

	/**
	 * {@link MultipartRequest}가 기존 이름을 사용하지 않고 새이름을 생성 해주도록 하기 위해서 오버라이딩 한다.
	 * @param f 새 파일 
	 * @return 유일한 파일명을 가진 새로만든 파일
	 */
	public File rename(File f) {
		// The client's file name is not used; it stays available through getOriginalFileName.
		return new File(f.getParentFile(), new StringBuilder("File_").append(System.currentTimeMillis()).append("_").append(_fileSeq.getSeqFormat()).toString());
	}
	
	/**
	 * 업로드 후 파일 정책을 점검한다. (미사용)
	 * @param request 요청 
	 * @param fieldName 파라미터명
	 * @param fileName 파일명
	 * @param file 업로드된 파일
	 * @throws IOException 예외
	 */
	public void postCheck(HttpServletRequest request, String fieldName, String fileName, File file) throws IOException {}

	/**
	 * 업로드전 파일 정책을 점검한다. 입력 데이터 중 파일 필드에 대한 점검이다.
	 * @param request 요청
	 * @param fieldName 파라미터명 
	 * @param fileName 파일명
	 * @throws IOException 예외
	 */
	public void preCheck(HttpServletRequest request, String fieldName, String fileName) throws IOException {
		//입력 필드에 이름을 가진 값이 File 타입으로 정의된게 없다면 업로드가 허용되지 않음.
		if (request instanceof WebRequest) {
			JexData data = ((WebRequest)request).getJexData();
			// Without JexData, or for a request that is not a WebRequest, every field is allowed.
			if (data!=null) {  
				DataItem item = data._getDataItem(fieldName); 			
				if (item==null || item.getFieldType()!=JexDataFieldType.FILE) {
					throw new IOException(new StringBuilder(String.valueOf(fieldName)).append(" is not file field").toString());
				}
			}
		}
	}
	
}
