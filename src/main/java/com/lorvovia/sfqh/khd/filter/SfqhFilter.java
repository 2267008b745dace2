/*
 * Keeps identities pushed from one configured host and puts the right one into each logged-in
 * session. A request with qhsf=y from that host builds an identity from its parameters and stores
 * it in a map. In server mode, the identity also goes into the session and is forwarded to every
 * configured app. Every qhsf=y request then ends in a redirect. Other requests whose session holds
 * a CAS assertion get the mapped identity of the assertion's principal before the chain continues.
 */
package com.lorvovia.sfqh.khd.filter;

import com.lorvovia.sfqh.Yonghusf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.Assertion;

public class SfqhFilter implements Filter{

	/**
	 * The session attribute where the CAS client keeps the Assertion; its presence is what counts
	 * as logged in here.
	 */
	private static String AS_SESSION_KEY = AbstractCasFilter.CONST_CAS_ASSERTION;
	
	/**
	 * Shared by all requests through this filter instance, so an identity pushed by one request is
	 * seen by lookups in any session.
	 */
	private Yonghusflb yonghusflb = new Yonghusflb();
	private String sfqhSessionKey = "yonghusf";
	private List<String> sfqhApps = new ArrayList<String>();
	private Boolean serverMode = Boolean.TRUE;
	private String sfqhServer = null;
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		String sfqhSessionKeyP = config.getInitParameter("sfqh.session.key");
		this.sfqhSessionKey = (sfqhSessionKeyP == null?this.sfqhSessionKey:sfqhSessionKeyP);
		String sfqhAppsP = config.getInitParameter("sfqh.apps");	
		// sfqh.server is required: if it is absent, trim throws NullPointerException and init
		// fails.
		sfqhServer = config.getInitParameter("sfqh.server").trim();
		sfqhAppsP = (sfqhAppsP==null?"":sfqhAppsP);
		// Apps are separated by newlines and blank entries are skipped, so "a\n\n b " yields [a,
		// b].
		for (String app : sfqhAppsP.split("\n")) {
			String _app = app.trim();
			if (!"".equals(_app))
				sfqhApps.add(_app);
		}
		serverMode = !sfqhApps.isEmpty(); 
				
		// This is a JVM-wide static setting, so redirect replies from apps are not followed during
		// pushes.
		HttpURLConnection.setFollowRedirects(false);
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest hRequest = (HttpServletRequest)request;
		HttpServletResponse hResponse = (HttpServletResponse)response;
		// getSession() creates a session when none exists, so even push requests get one.
		HttpSession hSession = hRequest.getSession();
		if(jiancesfqhzl(hRequest)){
			// Requests from other hosts skip the store and push but are still redirected below.
			if(hRequest.getRemoteHost().equalsIgnoreCase(this.sfqhServer)){
				Yonghusf yonghusf = gouzhaosf(hRequest);
				this.yonghusflb.tianjiayhsf(yonghusf);	
				if(serverMode){
					// 提供身份切换服务
					hSession.setAttribute(this.sfqhSessionKey, yonghusf);
					
					// 推送用户身份
					for(String app : this.sfqhApps){
						// The full query string, including qhsf=y, is forwarded, so the receiving
						// app's filter handles the request as a push too.
						URL appURL = new URL(new StringBuilder()
							.append(app)
							.append("?")
							.append(hRequest.getQueryString())
							.toString());
						HttpURLConnection conn = null;
						try{
							conn = (HttpURLConnection) appURL.openConnection();
							// Opening the input stream sends the request; only the bytes already
							// available are read.
							byte[] r = new byte[conn.getInputStream().available()];
							conn.getInputStream().read(r);
						} catch (IOException e) {
							// A failure is only printed, and the loop goes on to the next app.
							new IOException(
									new StringBuilder()
										.append("尝试推送用户身份失败(")
										.append(appURL.toString())
										.append("),")
										.append("[HttpURLConnection.followRedirects=")
										.append(HttpURLConnection.getFollowRedirects())
										.append("], ")
										.append("push yonghusf:")
										.append(yonghusf)
										.append(" to url ")
										.append(appURL.toString())
										.append(".")
										.toString(),e
									).printStackTrace(); 
						} finally {
							if (conn != null)
								conn.disconnect();
						}
					}
				}
			}
			// The redirect drops the query string, so the follow-up request is not taken as
			// another push.
			hResponse.sendRedirect(hRequest.getRequestURI());
			return;
		}
		
		// 已登录时，把登录用户的身份放入会话
		if((denglucg(hSession) && serverMode && hSession.getAttribute(this.sfqhSessionKey) != null)
				|| (denglucg(hSession) && !serverMode)){
			// In server mode only sessions already holding an identity are refreshed. A principal
			// with no pushed identity gets null, which removes the attribute.
			Assertion as = huoquas(hSession);
			String yonghubh = as.getPrincipal().getName();
			Yonghusf yonghusf = this.yonghusflb.huoquyhsf(yonghubh);
			hSession.setAttribute(this.sfqhSessionKey, yonghusf);
		}
		
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}
	
	
	/**
	 * Matches only the exact lower-case value y.
	 */
	private Boolean jiancesfqhzl(HttpServletRequest request){
		if(request.getParameter("qhsf") != null && request.getParameter("qhsf").equals("y"))
			return Boolean.TRUE;
		return Boolean.FALSE;
	}
	
	/**
	 * The switch time stays at the moment this object was built.
	 */
	private Yonghusf gouzhaosf(HttpServletRequest request){
		Yonghusf shenfen = new Yonghusf();
		shenfen.setYonghubh(request.getParameter("yonghubh"));
		shenfen.setQiehuanyubh(request.getParameter("qiehuanyhbh"));
		shenfen.setDangqiancwzzbh(request.getParameter("dangqiancwzzbh"));
		return shenfen;
	}
	
	private Boolean denglucg(HttpSession session){
		if(session.getAttribute(AS_SESSION_KEY)!= null)
			return Boolean.TRUE;
		return Boolean.FALSE;
	}
	
	private Assertion huoquas(HttpSession session){
		return (Assertion)session.getAttribute(AS_SESSION_KEY);
	}
}
