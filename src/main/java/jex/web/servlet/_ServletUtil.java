/*
 * Runs a web service request for a servlet layer, in two stages: an action and then a view. The
 * service definition is found by id, and an input data object is reused from the request or newly
 * built. The action runs through a Perform_WEB engine, and the request is then forwarded to a view
 * page chosen from the result type, a templet mapping or the service's configured view.
 * Interceptor start and end hooks and the start and end monitoring logs wrap each run when
 * enabled, and a JSON variant runs only the service and stores its result without forwarding.
 * Errors are written to request attributes and dispatched to an error page chosen for the
 * throwable, while one Perform_WEB, initialised in the constructor, is shared by every call on the
 * instance.
 */
package jex.web.servlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import jex.JexContext;
import jex.data.JexData;
import jex.enums.JexServiceType;
import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.ErrorManager;
import jex.sys.JexSystem;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.perform.PerformUtil;
import jex.sys.perform.impl.Perform_WEB;
import jex.util.DomainUtil;
import jex.util.StringUtil;
import jex.web.JexContextWeb;
import jex.web.JexSystemWeb;
import jex.web.WebErrorpageManager;
import jex.web.data.JexDataURLForward;
import jex.web.exception.JexWebBIZException;
import jex.web.exception.JexWebException;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;
import jex.web.util.WebCommonUtil;

public class _ServletUtil
{
    /**
     * Debug calls are guarded by isDebug() so the varargs message parts are not assembled when
     * debug logging is off.
     */
    private static JexLogger LOG = JexLogFactory.getLogger(_ServletUtil.class);

    /**
     * Request attribute keys
     */
    public static final String KEY_INIT_PAGE = "__INIT_PAGE__";
    /**
     * Attribute under which a request may hold another ServletRequest; getRootRequest follows it
     * to find the request used for dispatching.
     */
    public static final String KEY_REQUEST = "__ORG_REQUEST__";
    public static final String KEY_RESPONSE = "__ORG_RESPONSE__";
    public static final String KEY_RESPONSE_IMPL = "bridge";

    /**
     * Error attribute keys<br/>
     * CODE<br/>
     * MESSAGE<br/>
     * ERROR<br/>
     */
    public static final String KEY_ERROR_CODE = "CODE";
    /**
     * Set by processThrowable to the throwable's message, or to an empty string when there is
     * none.
     */
    public static final String KEY_ERROR_MSG = "MESSAGE";
    public static final String KEY_ERROR_PAGE = "MESSAGE";
    /**
     * Set to Boolean true by processThrowable so a view can tell that it is rendering an error.
     */
    public static final String KEY_IS_ERROR = "ERROR";

    /**
     * Created with both constructor flags false and initialised once from the config map; every
     * action, JSON call and monitoring log goes through this single engine.
     */
    private Perform_WEB _perfrom = null;
    private boolean _bCreateStartMonLog;
    private boolean _bCreateEndMonLog;
    /**
     * Null when no templet id was given; a non-null value is the name of a service attribute whose
     * value selects an entry in _mapTemplet.
     */
    private String _strTempletId = null;
    /**
     * Maps the templet key read from a service attribute to a view file path; it is only read when
     * _strTempletId is non-null.
     */
    private Map<String , String> _mapTemplet = null;

    /**
     * constructer
     * @param config
     */
    public _ServletUtil( Map<String , String> config ) {
        // Both monitoring logs are on, and with no templet every view comes from the service's
        // configured view file.
        this( config , true , true );
    }

    /**
     * constructer
     * @param config
     * @param templet
     * @param templetId
     */
    public _ServletUtil( Map<String , String> config , Map<String , String> templet , String templetId ) {
        // Templet-aware variant with both start and end monitoring logs enabled.
        this( config , templet , templetId , true , true );
    }

    /**
     * constructer
     * @param config
     * @param createStartMonLog
     * @param createEndMonLog
     */
    public _ServletUtil( Map<String , String> config , boolean createStartMonLog , boolean createEndMonLog ) {
        // No templet map or id, so views are never chosen through the templet attribute.
        this( config , null , null , createStartMonLog , createEndMonLog );
    }

    /**
     * constructer
     * @param config
     * @param templet
     * @param templetId
     * @param createStartMonLog
     * @param createEndMonLog
     */
    public _ServletUtil( Map<String , String> config , Map<String , String> templet , String templetId ,
                         boolean createStartMonLog , boolean createEndMonLog ) {
        try {
            // A blank id is stored as null, so the getTempletId() != null test in performAction is
            // the only switch for templet lookup.
            _strTempletId = StringUtil.isBlank( templetId ) ? null : templetId;
            _mapTemplet = templet;
            _bCreateStartMonLog = createStartMonLog;
            _bCreateEndMonLog = createEndMonLog;
            _perfrom = new Perform_WEB( false , false );
            _perfrom.initiation( config );
        }
        catch( Throwable t ) {
            // Any failure, Errors included, is rethrown unchecked, so none of the constructors
            // declares a checked exception.
            throw new JexRuntimeException( t );
        }
    }

    /**
     * Templet ID
     * @return
     */
    public String getTempletId() {
        return _strTempletId;
    }

    /**
     * Start Log
     * @return
     */
    public boolean isCreateStartMonitoringLog() {
        return _bCreateStartMonLog;
    }

    /**
     * End Log
     * @return
     */
    public boolean isCreateEndMonitoringLog() {
        return _bCreateEndMonLog;
    }

    /**
     * ServiceInfo
     * @param id
     * @return
     */
    protected ServiceInfo getServiceInfo( String id ) {
        // Prefers the service already bound to the current JexContext when its id matches, which
        // avoids a registry lookup for the running service.
        ServiceInfo result = null;
        if( JexContext.hasContext() ) {
            result = JexContext.getContext().getServiceInfo();
            // Example: the context holds service "A" and id is "B", so the context service is
            // dropped and "B" is looked up as a WSVC service.
            if( result != null && result.getId().equals( id ) == false ) result = null;
        }
        if( result == null ) {
            result = (ServiceInfo) JexSystem.getServiceInfo( JexServiceType.WSVC , id );
        }
        return result;
    }

    /**
     * templet
     * @param id
     * @return
     */
    protected String getTempletFile( String id ) {
        // Returns null for an unknown key, and performAction then throws JEXS3000001 because no
        // view page was found.
        return _mapTemplet.get( id );
    }

    // ///////////////////////////////////////////////////////////////////////
    //
    // TASK
    //
    // ///////////////////////////////////////////////////////////////////////

    /**
     * inputDomain
     * @param service
     * @param request
     * @param response
     * @return
     * @throws Throwable
     */
    public JexData createInputDomain( ServiceInfo service , HttpServletRequest request , HttpServletResponse response ) throws Throwable {
        // The service is validated for this request before its input object is created, so a check
        // failure raises JexWebException or JexWebBIZException and no input is built.
        checkServiceInfo( service , request , response );
        return service.createInputData();
    }

    /**
     * action
     * @param id
     * @param reqData
     * @param request
     * @param response
     * @throws Throwable
     * @deprecated performAction() 메소드를 사용하세요.
     */
    @Deprecated
    public void perfomAction( String id , Map<?, ?> reqData , WebRequest request , WebResponse response ) throws Throwable {
        // Deprecated spelling that only forwards to performAction with the same arguments.
        performAction( id, reqData, request, response );
    }
    /**
     * Resolves the service by id, reuses or creates the input, merges the reqData map into it,
     * then runs the full action-and-view pipeline.
     */
    public void performAction( String id , Map<?, ?> reqData , WebRequest request , WebResponse response ) throws Throwable {
        ServiceInfo service = getServiceInfo( id );

        // Input already attached to the request, for example by an earlier action, is reused so
        // that its values carry over into this call.
        JexData input = request.getJexData();

        if( input == null ) {
            input = createInputDomain( service , request , response );
        }
        // The map is merged only when both sides are non-null; a null reqData leaves the input as
        // it was.
        if( input != null && reqData != null ) {
            DomainUtil.setMap2JexData( input , reqData );
            if( LOG.isDebug() ) {
                LOG.debug( "ACT 입력값 설정 :: " , id , "::" , input );
            }
        }
        else {
            if( LOG.isDebug() ) {
                LOG.debug( "ACT 입력값 설정 없음 :: " , id , "::" , input , "::" , reqData );
            }
        }
        performAction( service , input , request , response );
    }

    /**
     * action
     * @param input
     * @param request
     * @param response
     * @throws Throwable
     */
    public void performAction( JexData input , WebRequest request , WebResponse response ) throws Throwable {
        // The service is resolved from the input's own id, through the current context first.
        performAction( getServiceInfo( input._getId() ) , input , request , response );
    }

    /**
     * action
     * @param input
     * @param request
     * @param response
     * @throws Throwable
     * @deprecated performAction() 메소드를 사용하세요.
     */
    @Deprecated
    public void perfomAction( JexData input , WebRequest request , WebResponse response ) throws Throwable {
        performAction( input, request, response );
    }

    /**
     * action
     * @param service
     * @param input
     * @param request
     * @param response
     * @throws Throwable
     * @deprecated performAction() 메소드를 사용하세요.
     */
    @Deprecated
    public void perfomAction( ServiceInfo service , JexData input , WebRequest request , WebResponse response ) throws Throwable {
        performAction( service, input, request, response );
    }
    /**
     * Pipeline order: attach the input, interceptor start, start log, optional action, view
     * selection, forward, interceptor end; the end log and result storage always run in finally.
     */
    public void performAction( ServiceInfo service , JexData input , WebRequest request , WebResponse response ) throws Throwable {
        JexContext context = null;
        JexData result = null;

        WebCommonUtil util = null;
        try {
            // The input is attached before any interceptor or action runs, so each of them reads
            // the same data from the request.
            request.setJexData( input );

            // Called with the input so that the request's helper is set up with this data; the
            // return value is not kept, and the helper is fetched again below.
            WebCommonUtil.getInstace( request , response , input );

            // The context is read after the helper call; if an exception is thrown before this
            // point, the catch block skips the interceptor end hook because context is still null.
            context = JexContext.getContext();

            String strNextPage = null;

            util = WebCommonUtil.getInstace( request , response );
            // chain preProcess
            if( context.getInterceptorChain() != null ) {
                // The engine records the interceptor start for this input before the chain's
                // startService runs with the request and response as extra arguments.
                getPerform().setSVCIntercepterStart( input );
                context.getInterceptorChain().startService( service , input , new Object[] { request , response } );
            }

            if( isCreateStartMonitoringLog() )
                getPerform().makeServiceStartLog( service , input , context );

            // The action stage runs only when an action file is configured; otherwise result stays
            // null and the view is chosen directly from the service.
            if( hasActionPage( service ) ) {
                if( LOG.isDebug() ) LOG.debug( "Action 호출 :: " , service.getId() );
                response.setViewMode();
                request.setServiceInfo2( service );
                processAction( service , input , request , response );
                if( LOG.isDebug() ) LOG.debug( "Action 호출 완료 :: " , service.getId() + ":: State :: " + response.getStatus() );
                // Reads the result from the helper rather than from processAction's return value,
                // so a result that the action stored itself takes precedence.
                result = util.getResultData();
            }

            // A URL-forward result names the next page directly and skips all view resolution.
            if( result instanceof JexDataURLForward ) {
                strNextPage = ( (JexDataURLForward) result ).getUrl();
            }
            else {
                // 결과값 처리 데이터를 조합하여 결과값을 설정
                if( !util.isDefaultResult() ) {
                    // A non-default result type names another WSVC service whose view is used;
                    // service is replaced, so the end hook and the end log receive this view
                    // service instead of the original one.
                    ServiceInfo service2 = (ServiceInfo) JexSystem.getServiceInfo( JexServiceType.WSVC , util.getResultType() );
                    if( service2 == null ) {
                        if( LOG.isDebug() ) LOG.debug( "View 정보가 없습니다. " , service.getId() , ":" , util.getResultType() );
                        throw ExceptionManager.toJexException( "JEXS3000001" , new String[] { service.getId() , util.getResultType() } );
                    }
                    service = service2;
                    request.setServiceInfo2( service );
                }
                // Example: the templet id is "layout", the service attribute layout is "main", and
                // the templet map has main mapped to a page path, so that path is forwarded to
                // instead of the service's own view file.
                if( getTempletId() != null && service.getAttribute( getTempletId() ) != null ) {
                    strNextPage = getTempletFile( service.getAttribute( getTempletId() ) );
                }
                else {
                    strNextPage = JexSystemWeb.getViewFile( service );
                }

                // When neither the templet nor the service gives a page, JEXS3000001 is raised
                // with the service id and the result type.
                if( strNextPage == null ) {
                    if( LOG.isDebug() ) LOG.debug( "View 정보가 없습니다. " , service.getId() , ":" , util.getResultType() );
                    throw ExceptionManager.toJexException( "JEXS3000001" , new String[] { service.getId() , util.getResultType() } );
                }
            }

            // view 호출
            if( LOG.isDebug() ) LOG.debug( "View 호출 :: " , strNextPage );
            // The chosen path is recorded in the helper before forwarding, so the view can read
            // it.
            util.setPathURL( strNextPage );
            processView( strNextPage , request , response );
            if( LOG.isDebug() ) LOG.debug( "View 호출 완료 :: " , strNextPage , ":: State :: " , Integer.valueOf( response.getStatus() ) );

            // On success the end hook receives the helper's result data; the catch block calls the
            // same hook with the throwable instead.
            if( context.getInterceptorChain() != null ) {
                context.getInterceptorChain()
                       .endService( service , input , util.getResultData() , new Object[] { request , response } );
            }
        }
        catch( Throwable t ) {
            if( LOG.isError() ) LOG.error( "PTTask execute ::" , t );
            // An error result is built from the input and the throwable before the chain is
            // notified, and then the original throwable is rethrown unchanged.
            result = JexSystem.getClassManager().getErrorManager().makeErrorResult( input , t );
            if( context != null && context.getInterceptorChain() != null ) {
                context.getInterceptorChain().endService( service , input , t , new Object[] { request , response } );
            }
            throw t;
        }
        finally {
            // The error result is stored only when the helper has no result yet, so data already
            // set by the action is not overwritten.
            if( util.getResultData() == null && result != null ) {
                util.setResult( result );
            }

            if( isCreateEndMonitoringLog() )
                getPerform().makeServiceEndLog( service , input , result , context );
        }
    }

    /**
     * performJsonAction
     * @param input
     * @param request
     * @param response
     * @throws Throwable
     */
    public void performJsonAction( JexData input , WebRequest request , WebResponse response ) throws Throwable {
        // Looks the service up in the WSVC registry directly, without checking the current
        // context's service first.
        performJsonAction( (ServiceInfo) JexSystem.getServiceInfo( JexServiceType.WSVC , input._getId() ) , input , request , response );
    }

    /**
     * performJsonAction
     * @param id
     * @param reqData
     * @param request
     * @param response
     * @throws Throwable
     */
    public void performJsonAction( String id , Map<?, ?> reqData , WebRequest request , WebResponse response ) throws Throwable {
        // Input preparation follows performAction's id form; only the run differs, with no
        // interceptors and no view forward.
        ServiceInfo service = getServiceInfo( id );

        JexData input = request.getJexData();
        if( input == null ) {
            input = createInputDomain( service , request , response );
        }
        if( input != null && reqData != null ) {
            DomainUtil.setMap2JexData( input , reqData );
            if( LOG.isDebug() ) {
                LOG.debug( "JCT 입력값 설정 :: " , id , "::" , input );
            }
        }
        else {
            if( LOG.isDebug() ) {
                LOG.debug( "JCT 입력값 설정 없음 :: " , id , "::" , input , "::" , reqData );
            }
        }

        performJsonAction( service , input , request , response );
    }

    /**
     * performJsonAction
     * @param service
     * @param data
     * @param request
     * @param response
     * @throws Throwable
     */
    public void performJsonAction( ServiceInfo service , JexData data , WebRequest request , WebResponse response ) throws Throwable {
        // No interceptor chain and no view dispatch on this path; the service result is left in
        // the helper for the caller to render.
        WebCommonUtil commonUtil = WebCommonUtil.getInstace( request , response , data );

        request.setJexData( data );

        JexData result = null;
        try {
            if( isCreateStartMonitoringLog() )
                getPerform().makeServiceStartLog( service , data , JexContextWeb.getContext() );

            // The engine's result is stored only if the service did not already set one in the
            // helper.
            result = getPerform().performService( service , data );
            if( result != null && commonUtil.getResultData() == null ) {
                if( LOG.isDebug() ) LOG.debug( "[WebServiceUtil] Set :: " , result );
                commonUtil.setResult( result );
            }
        }
        finally {
            // Runs in finally, so the end log is written even when performService throws, with
            // result still null in that case.
            if( isCreateEndMonitoringLog() )
                getPerform().makeServiceEndLog( service , data , result , JexContextWeb.getContext() );
        }
    }

    /**
     * hasActionPage
     * @param info
     * @return
     */
    protected boolean hasActionPage( ServiceInfo info ) {
        // The presence of an action file alone decides whether performAction runs the action
        // stage.
        if( JexSystemWeb.getActionFile( info ) != null ) return true;
        return false;
    }

    /**
     * processAction
     * @param service
     * @param data
     * @param request
     * @param response
     * @return
     * @throws Throwable
     */
    protected JexData processAction( ServiceInfo service , JexData data , WebRequest request , WebResponse response ) throws Throwable {
        WebCommonUtil commonUtil = WebCommonUtil.getInstace( request , response , data );

        request.setJexData( data );

        // The result is stored in the helper before its error trace is checked, so the helper
        // keeps the result even when a throw follows.
        JexData result = getPerform().performService( service , data );
        if( result != null && commonUtil.getResultData() == null ) {
            commonUtil.setResult( result );
        }
        // An error carried inside the result is rethrown here, which sends performAction into its
        // catch block and stops the view from running.
        if( DomainUtil.getErrorTrace( result ) != null ) {
            throw DomainUtil.getErrorTrace( result );
        }
        return result;
    }

    /**
     * processView
     * @param page
     * @param request
     * @param response
     * @throws Throwable
     */
    protected void processView( String page , WebRequest request , WebResponse response ) throws Throwable {
        // Both the request and the response are put into view mode before dispatching.
        response.setViewMode();
        request.setViewMode();
        // mark the request as executed before forwarding to the view
        if( request.getAttribute( "__KEY_EXECUTE_TAG__" ) == null ) request.setAttribute( "__KEY_EXECUTE_TAG__" , "__KEY_EXECUTE_TAG__" );
        // The dispatcher comes from the unwrapped root request, but the forward passes the wrapped
        // request and response, so the view sees the wrappers.
        getRootRequest( request ).getRequestDispatcher( page ).forward( request , response );
    }

    /**
     * checkServiceInfo
     * @param service
     * @param request
     * @param response
     * @throws JexWebException
     * @throws JexWebBIZException
     */
    public void checkServiceInfo( ServiceInfo service , HttpServletRequest request , HttpServletResponse response )
                                                                                                                     throws JexWebException ,
                                                                                                                     JexWebBIZException {
        // Delegates the check to PerformUtil, which may throw JexWebException or
        // JexWebBIZException.
        PerformUtil.checkWebServiceInfo( service , request , response );
    }

    /**
     * performa get
     * @return
     */
    protected Perform_WEB getPerform() {
        return _perfrom;
    }

    /**
     * getRootRequest
     * @param request
     * @return
     */
    private ServletRequest getRootRequest( ServletRequest request ) {
        // Servlet wrappers are peeled off one by one until a non-wrapper request is reached.
        if( request instanceof HttpServletRequestWrapper ) {
            return getRootRequest( ( (HttpServletRequestWrapper) request ).getRequest() );
        }
        else if( request.getAttribute( KEY_REQUEST ) instanceof ServletRequest ) {
            ServletRequest req = (ServletRequest) request.getAttribute( KEY_REQUEST );
            // A request that stores itself under KEY_REQUEST ends the recursion and is returned as
            // the root.
            if( req == request ) return request;
            return getRootRequest( req );
        }
        else {
            return request;
        }
    }

    /**
     * makeServiceStartLog
     * @param service
     * @param input
     */
    public void makeServiceStartLog( ServiceInfo service , JexData input ) {
        JexContextWeb context = JexContextWeb.getContext( false );
        // When no web context is returned, the start log is silently skipped instead of failing.
        if( context != null ) getPerform().makeServiceStartLog( service , input , context );
    }

    /**
     * makeServiceEndLog
     * @param service
     * @param input
     * @param result
     */
    public void makeServiceEndLog( ServiceInfo service , JexData input , Object result ) {
        JexContextWeb context = JexContextWeb.getContext( false );
        // Follows the same rule as the start log: without a current web context no end log is
        // written.
        if( context != null ) getPerform().makeServiceEndLog( service , input , result , context );
    }

    /**
     * processThrowable
     * @param request
     * @param response
     * @param t
     * @throws ServletException
     * @throws IOException
     */
    public void processThrowable( HttpServletRequest request , HttpServletResponse response , Throwable t ) throws ServletException ,
                                                                                                          IOException {
        // The error flag, code and message are set as request attributes before dispatching, so
        // the error page can read them; null codes and messages become empty strings.
        request.setAttribute( KEY_IS_ERROR , true );
        request.setAttribute( KEY_ERROR_CODE , StringUtil.null2void( ErrorManager.getJexErrorCode( t ) ) );
        request.setAttribute( KEY_ERROR_MSG , StringUtil.null2void( ErrorManager.getJexErrorMessage( t ) ) );
        WebCommonUtil util = null;
        // The helper is built with the request's JexData when the request is a WebRequest,
        // otherwise with null data.
        if( request instanceof WebRequest )
            util = WebCommonUtil.getInstace( request , response , ( (WebRequest) request ).getJexData() );
        else
            util = WebCommonUtil.getInstace( request , response , null );
        if( util != null ) util.setThrowable( t );

        String strErrorPage = WebErrorpageManager.getErrorPage( t );
        if( strErrorPage != null ) {
            // Example: "WSVC:ERR01" drops its five-character prefix, so the view of service
            // "ERR01" becomes the page dispatched to.
            if( strErrorPage.startsWith( "WSVC:" ) ) {
                processError( JexSystemWeb.getServiceInfo( strErrorPage.substring( 5 ) ).getView() , util , request , response );
            }
            else {
                processError( strErrorPage , util , request , response );
            }
        }
        else {
            // When no error page is configured, a ServletException is rethrown as is and any other
            // throwable is wrapped in one.
            if( t instanceof ServletException )
                throw (ServletException) t;
            else
                throw new ServletException( t );
        }
    }

    /**
     * processError
     * @param errrorPage
     * @param util
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    private void processError( String errrorPage , WebCommonUtil util , HttpServletRequest request , HttpServletResponse response )
                                                                                                                                    throws ServletException ,
                                                                                                                                    IOException {
        RequestDispatcher rd = request.getRequestDispatcher( errrorPage );
        try {
            // If forward fails for any reason, for example because the response is already
            // committed, the same page is included instead so the error output is still written.
            rd.forward( request , response );
        }
        catch( Throwable tt ) {
            rd.include( request , response );
        }
    }

    public void destroy() {
    }
}
