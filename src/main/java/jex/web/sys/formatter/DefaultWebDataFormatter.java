/*
 * Converts data item values between the JSON form sent to web clients and the internal data form,
 * using the request and response bound by initiation. Outgoing files are put in a per-request map
 * under the request attribute "__FILES__" and replaced by their UUID; incoming UUID strings for
 * file fields are looked up in the same attribute. Other values are decrypted on the way out and
 * encrypted on the way in with the item's crypt. Then an IMO item's named domain function is
 * applied, if that function implements IDomainFunction2.
 */
package jex.web.sys.formatter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.crypt.DataCryptManager;
import jex.data.crypt.IDataCrypt;
import jex.data.impl.JexDataFile;
import jex.data.item.DataItem;
import jex.data.item.DataItemForIMO;
import jex.enums.JexDataFieldType;
import jex.exception.JexRuntimeException;
import jex.json.parser.ext.DataFormatterAdapter;
import jex.util.StringUtil;
import jex.util.base64.Base64;
import jex.util.function.DomainFunctionManager;
import jex.util.function.IDomainFunction;
import jex.util.function.IDomainFunction2;
import jex.web.data.formatter.IWebDataFormatter;

public class DefaultWebDataFormatter extends DataFormatterAdapter implements
		IWebDataFormatter {

	/**
	 * Bound by initiation; while null, outgoing files are not registered and incoming UUID strings
	 * are not resolved.
	 */
	HttpServletRequest _request = null;

	HttpServletResponse _response = null;

	@Override
	@SuppressWarnings("resource")
	public Object toJSONFormat(DataItem item, String id, Object value) {
		if (value instanceof File) {
			File file = (File) value;

			Map<String, JexDataFile> mapFile = null;
			if (_request != null) {
				mapFile = (Map<String, JexDataFile>) _request.getAttribute("__FILES__");

				// The map is created once and stored on the request, so every conversion in the
				// same request shares it.
				if (mapFile == null) {
					mapFile = new ConcurrentHashMap<String, JexDataFile>();
					_request.setAttribute("__FILES__", mapFile);
				}
			}

			JexDataFile jexFile = null;
			if (file instanceof JexDataFile) {
				jexFile = (JexDataFile) file;
			} else {
				// A plain File is wrapped so it gets a UUID to be returned in its place.
				jexFile = new JexDataFile(file.getName(), file);
			}

			if (mapFile != null) {
				mapFile.put(jexFile.getUUId(), jexFile);
			}
			// The UUID is returned even when no request is bound, though it is then not resolvable
			// on the way back.
			return jexFile.getUUId();
		}

		if (item.isEncrypt()) {
			if (item.getEncryptId() != null) {
				IDataCrypt crypt = DataCryptManager.getInstance()
						.getDataCrypt(item.getEncryptId(), false, false);
				// If no crypt is registered under the id, the value passes through unchanged; any
				// decryption failure is rethrown as a JexRuntimeException.
				if (crypt != null) {
					try {
						value = crypt.decrypt(item, value);
					} catch (Throwable e) {
						throw new JexRuntimeException(e);
					}
				}
			}
		}
		if (item instanceof DataItemForIMO) {
			DataItemForIMO imoItem = (DataItemForIMO) item;
			if (!StringUtil.isBlank(imoItem.getFunctionName())) {
				IDomainFunction function = DomainFunctionManager
						.getFunction(imoItem.getFunctionName());
				// Functions that do not implement IDomainFunction2 are skipped, leaving the value
				// as it is.
				if (function instanceof IDomainFunction2) {
					value = ((IDomainFunction2) function).toJSON(imoItem, id,
							value);
				}
			}
		}
		return value;
	}

	@Override
	public Object toJexDataFormat(DataItem item, String id, Object value) {
		// A File, a resolved file UUID or byte data returns early, with no encryption and no
		// domain function.
		if (item.getFieldType() == JexDataFieldType.FILE) {
			if (value instanceof File) {
				return (File) value;
			} else if (_request != null && value instanceof String) {
				if (_request.getAttribute("__FILES__") instanceof Map) {
					Map<String, JexDataFile> mapFile = (Map<String, JexDataFile>) _request
							.getAttribute("__FILES__");
					// Gives null when the UUID is not in the map; a FILE value that matches no
					// branch here falls through to encryption.
					return mapFile.get(value);
				}
			}

		} else if (item.getFieldType() == JexDataFieldType.BYTE) {
			if (value instanceof byte[]) {
				return (byte[]) value;
			} else if (value instanceof String) {
				// A Base64 string becomes a byte array; other BYTE values fall through to the
				// steps below.
				return Base64.decodeBuffer(value.toString());
			}
		}

		// Incoming values are encrypted before the domain function runs, while outgoing values are
		// decrypted before it.
		if (item.isEncrypt() && item.getEncryptId() != null) {
			IDataCrypt crypt = DataCryptManager.getInstance().getDataCrypt(
					item.getEncryptId(), false, false);
			if (crypt != null) {
				try {
					value = crypt.encrypt(item, value);
				} catch (Throwable e) {
					throw new JexRuntimeException(e);
				}
			}
		}
		if (item instanceof DataItemForIMO) {
			DataItemForIMO imoItem = (DataItemForIMO) item;
			if (!StringUtil.isBlank(imoItem.getFunctionName())) {
				IDomainFunction function = DomainFunctionManager
						.getFunction(imoItem.getFunctionName());
				if (function instanceof IDomainFunction2) {
					value = ((IDomainFunction2) function).toJexData(imoItem,
							id, value);
				}
			}
		}
		return value;
	}

	@Override
	public void initiation(HttpServletRequest request,
			HttpServletResponse response) {
		// Must be called before converting file fields, or file registration and lookup are
		// skipped.
		_request = request;
		_response = response;
	}

}
