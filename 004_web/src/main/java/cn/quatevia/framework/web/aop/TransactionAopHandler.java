package cn.quatevia.framework.web.aop;

import cn.quatevia.framework.jdbc.db.ConnectionFactory;
import cn.quatevia.framework.web.api.ApiInvocation;

import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 事务处理器: an Api method marked @Transaction runs on the thread's connection with auto-commit
 * off; it commits, or rolls back when the request has failed.
 */
public class TransactionAopHandler implements AopHandler {

	@Override
	public void beforeHandle(ApiInvocation invocation, HttpServletRequest request,
			HttpServletResponse response, List<Exception> exs) throws Exception {
		ConnectionFactory.getThreadLocalConnection().setAutoCommit(false);
		invocation.invoke();
	}

	@Override
	public void afterHandle(ApiInvocation invocation, HttpServletRequest request,
			HttpServletResponse response, List<Exception> exs) throws Exception {
		Connection conn = ConnectionFactory.getThreadLocalConnection();
		try {
			if (exs.isEmpty()) {
				conn.commit();
			} else {
				conn.rollback();
			}
		} finally {
			conn.close();
		}
		invocation.invoke();
	}
}
