package jex.web.sys.filter;

/**
 * jex web. filter
 * exception 발생할 경우 해당 필터로 포워드
 */
public interface IExceptionObserver {
}
