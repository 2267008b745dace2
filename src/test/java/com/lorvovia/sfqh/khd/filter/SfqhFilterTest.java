/*
 * Tests SfqhFilter by driving it with Mockito mocks of the servlet API and its init parameters. In
 * the main path, a request from the configured server host with qhsf=y is redirected back to its
 * own URI and does not pass down the chain. A later request from a CAS-logged-in user then
 * receives a Yonghusf session attribute, and the chain continues. Each request gets a fresh
 * session mock, so the filter instance itself must hold the pending record between the two
 * requests. With sfqh.apps set, a local JDK HttpServer checks that the query string is pushed out
 * and that the session key is set at once. The last two tests cover concurrent adds to Yonghusflb
 * and the parse/toString round trip of Yonghusf.
 */
package com.lorvovia.sfqh.khd.filter;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.lorvovia.sfqh.Yonghusf;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class SfqhFilterTest {

	/**
	 * Returned as the query string of every request and compared verbatim in the push test; its
	 * values match the getParameter stubs below, so both reading paths agree.
	 */
	private static final String CHAXUN = "qhsf=y&yonghubh=alice&qiehuanyhbh=q1&dangqiancwzzbh=z1";

	private SfqhFilter filter(String apps, String key) throws Exception {
		FilterConfig config = mock(FilterConfig.class);
		when(config.getInitParameter("sfqh.server")).thenReturn(" 127.0.0.1 ");
		when(config.getInitParameter("sfqh.apps")).thenReturn(apps);
		when(config.getInitParameter("sfqh.session.key")).thenReturn(key);
		SfqhFilter filter = new SfqhFilter();
		filter.init(config);
		return filter;
	}

	/** 以容器的方式调用过滤器；qhsf 为 null 时是普通请求，denglu 为 null 时未登录 */
	private HttpServletResponse qingqiu(SfqhFilter filter, HttpSession session, String host, String qhsf, String denglu, FilterChain chain) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(request.getSession()).thenReturn(session);
		when(request.getRemoteHost()).thenReturn(host);
		when(request.getRequestURI()).thenReturn("/index.jsp");
		when(request.getQueryString()).thenReturn(CHAXUN);
		when(request.getParameter("qhsf")).thenReturn(qhsf);
		when(request.getParameter("yonghubh")).thenReturn("alice");
		when(request.getParameter("qiehuanyhbh")).thenReturn("q1");
		when(request.getParameter("dangqiancwzzbh")).thenReturn("z1");
		// Left unstubbed, getAttribute on the mock returns null, which the filter must treat as
		// not logged in.
		if (denglu != null)
			when(session.getAttribute("_const_cas_assertion_")).thenReturn(new AssertionImpl(denglu));
		filter.doFilter(request, response, chain);
		return response;
	}

	@Test
	public void qiehuanHouDengluYonghuDedaoShenfen() throws Exception {
		// With no apps or key configured, the record goes under the attribute name yonghusf.
		SfqhFilter filter = filter(null, null);
		FilterChain chain = mock(FilterChain.class);
		HttpServletResponse response = qingqiu(filter, mock(HttpSession.class), "127.0.0.1", "y", null, chain);
		verify(response).sendRedirect("/index.jsp");
		verifyNoInteractions(chain);

		// A different session from the first request shows the record is not carried in the
		// session.
		HttpSession session = mock(HttpSession.class);
		qingqiu(filter, session, "127.0.0.1", null, "alice", chain);
		ArgumentCaptor<Yonghusf> sf = ArgumentCaptor.forClass(Yonghusf.class);
		verify(session).setAttribute(eq("yonghusf"), sf.capture());
		// The string is yonghubh, qiehuanyhbh and dangqiancwzzbh followed by a yyyy-MM-dd HH:mm:ss
		// timestamp.
		assertTrue(sf.getValue().toString().matches("alice,q1,z1,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		verify(chain).doFilter(any(), any());
	}

	@Test
	public void bieDeZhujiHuoQhsfBushiYBujilu() throws Exception {
		SfqhFilter filter = filter(null, null);
		FilterChain chain = mock(FilterChain.class);
		// A host other than the configured server, and then qhsf=n, must both be ignored, so the
		// third request stores null.
		qingqiu(filter, mock(HttpSession.class), "bieren", "y", null, chain);
		qingqiu(filter, mock(HttpSession.class), "127.0.0.1", "n", null, chain);
		HttpSession session = mock(HttpSession.class);
		qingqiu(filter, session, "127.0.0.1", null, "alice", chain);
		verify(session).setAttribute("yonghusf", null);
	}

	@Test
	public void fuwuMoshiTuisongShenfen() throws Exception {
		StringBuilder shoudao = new StringBuilder();
		// Port 0 picks a free port; the handler records the query and answers 302 with no body
		// (length -1).
		HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		app.createContext("/", e -> {
			shoudao.append(e.getRequestURI().getQuery());
			e.sendResponseHeaders(302, -1);
			e.close();
		});
		app.start();
		try {
			// Entries are split on newlines and trimmed. Nothing in this test listens on port 1,
			// yet the redirect is still expected, so a failed push must not stop the request.
			SfqhFilter filter = filter("http://127.0.0.1:" + app.getAddress().getPort() + "/app\n http://127.0.0.1:1/ \n", "sf");
			HttpSession session = mock(HttpSession.class);
			HttpServletResponse response = qingqiu(filter, session, "127.0.0.1", "y", null, mock(FilterChain.class));
			verify(session).setAttribute(eq("sf"), any(Yonghusf.class));
			assertEquals(CHAXUN, shoudao.toString());
			verify(response).sendRedirect("/index.jsp");

			HttpSession weiQiehuan = mock(HttpSession.class);
			qingqiu(filter, weiQiehuan, "127.0.0.1", null, "alice", mock(FilterChain.class));
			// In push mode, a plain logged-in request must not write any session attribute.
			verify(weiQiehuan, never()).setAttribute(any(), any());
		} finally {
			app.stop(0);
		}
	}

	@Test
	public void bingfaTianjiaBuDiushi() throws Exception {
		// Two threads each add 100000 distinct keys; a lost update from unsynchronised adds would
		// leave one of thread 0's keys missing.
		Yonghusflb lb = new Yonghusflb();
		Thread[] xc = new Thread[2];
		for (int i = 0; i < xc.length; i++) {
			int t = i;
			xc[i] = new Thread(() -> {
				for (int j = 0; j < 100000; j++) {
					Yonghusf sf = new Yonghusf();
					sf.setYonghubh(t + "-" + j);
					lb.tianjiayhsf(sf);
				}
			});
			xc[i].start();
		}
		for (Thread x : xc)
			x.join();
		for (int j = 0; j < 100000; j++)
			assertNotNull(lb.huoquyhsf("0-" + j));
	}

	@Test
	public void shenfenZifuchuanHuanyuan() {
		// parse returns the instance it filled, so it can be chained on the constructor.
		Yonghusf sf = new Yonghusf().parse("alice,q1,z1,2026-12-18 10:00:00");
		assertEquals("alice,q1,z1,2026-12-18 10:00:00", sf.toString());
	}
}
