/*
 * Parses a String, URL or XUrl into a java.net.URL, treating a string with no protocol as a local
 * file path, and exposes its origin, protocol, host, port, path and query. The static helpers
 * build a throwaway XUrl for one-off lookups; XRest uses getOrigin to report the host when it has
 * no configured host.
 */
package org.fenvelio.xcommon.rest;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.system.XError;

/**
 * 处理url
 */
@Getter
@EqualsAndHashCode
public final class XUrl {
	/**
	 * 地址
	 */
	URL url;

	/**
	 * @param url 初始化参数
	 */
	public XUrl(@NonNull Object url) {
		this.url = get(url);
	}

	/**
	 * @return 返回域名
	 */
	public String getOrigin() {
		String origin = getProtocol() + "://" + getHost();
		Integer port = url.getPort();
		if (port != -1) {
			origin += ":" + port;
		}
		return origin;
	}

	/**
	 * @return 返回协议
	 */
	public String getProtocol() {
		return url.getProtocol();
	}

	/**
	 * @return 返回主机
	 */
	public String getHost() {
		return url.getHost();
	}

	/**
	 * @return 返回端口
	 */
	public Integer getPort() {
		// An absent port becomes 80 for http and 443 for https; other protocols, such as file,
		// return -1.
		Integer port = url.getPort();
		if (port == -1) {
			String protocol = getProtocol();
			if (protocol.equals("http")) {
				return 80;
			} else if (protocol.equals("https")) {
				return 443;
			}
		} else if (port > 65535) {
			throw XError.init("Invalid port " + port);
		}
		return port;
	}

	/**
	 * @return 返回路径
	 */
	public String getPath() {
		return url.getPath();
	}

	/**
	 * @return 返回查询参数
	 */
	public String getQuery() {
		return url.getQuery();
	}

	@Override
	public String toString() {
		return url.toString();
	}

	/**
	 * @param url 初始化参数
	 * @return 返回url,没有协议时按本地文件处理
	 */
	public static URL get(@NonNull Object url) {
		String link = null;
		try {
			if (url instanceof XUrl) {
				link = ((XUrl) url).toString();
			} else if (url instanceof URL) {
				link = ((URL) url).toString();
			} else if (url instanceof String) {
				link = (String) url;
			} else {
				throw XError.createClassInvalid(url);
			}
			return new URL(link);
		} catch (MalformedURLException e) {
			// Example: "data/a.txt" has no protocol, so it becomes a file: URL of its absolute
			// path; other malformed inputs are wrapped and thrown.
			if (e.getMessage().startsWith("no protocol")) {
				try {
					return new URL("file:" + XFile.abspath(link));
				} catch (MalformedURLException e2) {
					throw XError.init(e2);
				}
			}
			throw XError.init(e);
		}
	}

	/**
	 * @param url 地址
	 * @return 返回域名
	 */
	public static String getOrigin(@NonNull Object url) {
		return new XUrl(url).getOrigin();
	}

	/**
	 * @param url 地址
	 * @return 返回协议
	 */
	public static String getProtocol(@NonNull Object url) {
		return new XUrl(url).getProtocol();
	}

	/**
	 * @param url 地址
	 * @return 返回主机
	 */
	public static String getHost(@NonNull Object url) {
		return new XUrl(url).getHost();
	}

	/**
	 * @param url 地址
	 * @return 返回端口
	 */
	public static Integer getPort(@NonNull Object url) {
		return new XUrl(url).getPort();
	}

	/**
	 * @param url 地址
	 * @return 返回路径
	 */
	public static String getPath(@NonNull Object url) {
		return new XUrl(url).getPath();
	}

	/**
	 * @param url 地址
	 * @return 返回查询参数
	 */
	public static String getQuery(@NonNull Object url) {
		return new XUrl(url).getQuery();
	}
}
