package jex.web.sys;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jex.sys.info.impl.ServiceInfo;

/**
 * 서비스 정보를 가져 올수 있다.
 *
 */
public interface IWebServiceLoader {
    /**
     * 초기화한다.
     * @param config - 초기화 설정
     * @throws Throwable 예외
     */
    void initiation(Map<String, String> config) throws Throwable;

    /**
     * 요청에 해당하는 서비스 정보를 가져 올수 있다.
     * @param request - 서블릿 request 객체
     * @return 서비스 정보 객체
     */
    ServiceInfo getServiceInfo(HttpServletRequest request);
}
