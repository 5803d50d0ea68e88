/*
 * Contract for handling one servlet request, writing the result to the response with access to the
 * servlet context.
 */
package jex.web.sys.exe;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IWebExecute {

    void execute(ServletContext servletContext, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException;

}
