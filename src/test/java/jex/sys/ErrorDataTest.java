/*
 * Checks how errors are recorded as data: ErrorManager finds the root Jex exception and its code
 * and builds an error result, and DomainUtil writes and reads error marks on JexData, on plain
 * maps and on null. The last test turns the sub-exceptions of a business exception into a list of
 * maps.
 */
package jex.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.junit.Test;

import jex.data.JexData;
import jex.data.JexDataMap;
import jex.exception.JexBIZException;
import jex.exception.JexRuntimeException;
import jex.exception.JexSubException;
import jex.util.DomainUtil;

/** Error data: ErrorManager's error results and codes, DomainUtil's error attributes on data and plain maps. */
public class ErrorDataTest
{
	@Test
	public void errorResultCarriesTheOriginalCodeMessageAndThrowable()
	{
		// getOriginalException unwraps the ServletException to reach its Jex cause, and the code
		// is read from that cause; an exception with no Jex cause gets the JEXS0000000 code.
		JexRuntimeException cause = new JexRuntimeException("JEXU3000007", "NAME");
		ServletException wrapped = new ServletException(cause);
		assertSame(cause, ErrorManager.getOriginalException(wrapped));
		assertEquals("JEXU3000007", ErrorManager.getJexErrorCode(wrapped));
		assertEquals("JEXS0000000", ErrorManager.getJexErrorCode(new IllegalStateException("x")));

		// The error result takes its code from the unwrapped cause and a message that contains the
		// argument NAME, while its trace is the wrapper that was passed in, not the cause.
		JexData result = new ErrorManager().makeErrorResult(new JexDataMap("svc"), wrapped);
		assertTrue(DomainUtil.isError(result));
		assertEquals("JEXU3000007", DomainUtil.getErrorCode(result));
		assertTrue(DomainUtil.getErrorMessage(result).contains("NAME"));
		assertSame(wrapped, DomainUtil.getErrorTrace(result));
	}

	@Test
	public void errorMarksWorkOnDataMapsAndNull()
	{
		JexData data = new JexDataMap("svc");
		assertFalse(DomainUtil.isError(data));
		// isError does not depend on the code being non-empty.
		DomainUtil.setErrorData(data, "", "", new RuntimeException());
		assertTrue("an empty code still marks an error", DomainUtil.isError(data));

		Map<String, Object> map = new HashMap<String, Object>();
		// On a plain map the error fields are stored in a nested map under "attribute", with the
		// code under _ERROR_CODE_.
		DomainUtil.setErrorData(map, "C1", "M1", null);
		assertEquals("C1", ((Map<?, ?>) map.get("attribute")).get("_ERROR_CODE_"));
		assertEquals("M1", DomainUtil.getErrorMessage(map));

		// A null target is accepted without an exception; it reads as not an error and has no
		// trace.
		DomainUtil.setErrorData(null, "C", "M", null);
		assertFalse(DomainUtil.isError(null));
		assertNull(DomainUtil.getErrorTrace(null));
	}

	@Test
	public void subExceptionsBecomeTheSubErrorList()
	{
		// Each added sub-exception becomes one map with CODE and MESSAGE, and an exception with no
		// sub-exceptions yields null.
		JexBIZException biz = new JexBIZException("JEXS0000000", "top");
		JexSubException sub = new JexSubException();
		sub.setCode("S1");
		sub.setMessage("first");
		biz.addSubExcepion(sub);
		List<?> list = (List<?>) DomainUtil.getSubExceptionInfo(biz);
		assertEquals("S1", ((Map<?, ?>) list.get(0)).get("CODE"));
		assertEquals("first", ((Map<?, ?>) list.get(0)).get("MESSAGE"));
		assertNull(DomainUtil.getSubExceptionInfo(new RuntimeException()));
	}
}
