package jex.web.sys;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * 웹에서 요청에 따른 응답을 처리하도록 해줄수 있다.
 *
 */
public interface IWebExecute {
    /**
     * 웹 요청을 처리한다.
     * @param context - 서버 컨텍스트
     * @param request - 웹 요청
     * @param response - 웹 응답
     * @throws IOException 예외
     * @throws ServletException 예외
     */
    void execute(ServletContext context, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
}
