package jex.util.code;

import java.util.Iterator;

import jex.enums.JexLANG;

/**
 * Code table lookup: a group holds keys, each key a code text and a sub code per language.
 * Without a language the user's language is used; a language a key lacks falls back to the
 * system default language; anything missing gives null (getKeys: an empty iterator).
 */
public interface ICodeManager
{
	String getCode(String group, String key);

	String getCode(String group, String key, JexLANG lang);

	String getSubCode(String group, String key);

	String getSubCode(String group, String key, JexLANG lang);

	String getCodeKey(String group, String code, String subCode);

	String getCodeKey(String group, String code, String subCode, JexLANG lang);

	Iterator<String> getKeys(String group);
}
