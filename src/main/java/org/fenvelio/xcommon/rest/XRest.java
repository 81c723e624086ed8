/*
 * Sends HTTP GET, POST, PUT and DELETE requests through one pooled OkHttp client, picking the
 * target host from a load balancer. Construction reads host, timeout, pool size and debug flag
 * from a config, builds the client, then builds the balancer from the host string. Every public
 * verb method builds a Param and passes through a requestX helper into request, which adds headers
 * and an encoded query, lets a per-verb callback set method and body, then loops: pick a host,
 * build the URL, execute, and return a Result. On a host-down error the balancer decides whether
 * another attempt is made; reload and close evict pooled connections.
 */
package org.fenvelio.xcommon.rest;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.concurrent.XBalance;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.function.XConsumer;
import org.fenvelio.xcommon.function.XFunction;
import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.struct.XSeq;
import org.fenvelio.xcommon.struct.XStr;
import org.fenvelio.xcommon.system.X;
import org.fenvelio.xcommon.system.XConfig;
import org.fenvelio.xcommon.system.XError;
import org.fenvelio.xcommon.system.XTime;
import org.fenvelio.xcommon.system.XTrace;

/**
 * rest请求客户端
 */
public final class XRest extends XObject implements AutoCloseable {
	/**
	 * host挂掉的异常
	 */
	static final Set<String> SET_PREFIX_MSG_HOST_DOWN = XSeq.newHashSet("unexpected end of stream on",
			"Failed to connect to");

	/**
	 * 服务名
	 */
	@Getter
	String name;
	/**
	 * 地址
	 */
	@Getter
	String host;
	/**
	 * 超时数
	 */
	@Getter
	Long msTimeout;
	/**
	 * 连接池大小
	 */
	@Getter
	Integer sizePool;
	/**
	 * 是否输出调试信息
	 */
	Boolean isTest;

	/**
	 * host是否为空
	 */
	transient Boolean isNoHost;
	/**
	 * 连接池
	 */
	transient OkHttpClient client;
	/**
	 * 负载均衡器
	 */
	transient XBalance<String> balance;

	/**
	 * With no host configured, the balancer holds a single empty string, so balance.get() still
	 * yields a value and the URL comes from the path alone; this reads isNoHost, so init must set
	 * it first.
	 */
	void initBalance() {
		List<String> lsHost = XClas.toLsStr(host);
		if (isNoHost) {
			lsHost = XSeq.newArrayList("");
		}
		balance = new XBalance<>(lsHost);
	}

	/**
	 * XConfig enforces the "xrest_" name prefix and accepts only the four listed keys; defaults
	 * are 10 * XTime.MS_SEC ms timeout, pool size 5 and debug off.
	 */
	void init(@NonNull XConfig config) {
		name = config.checkNamePrefix("xrest_");
		config.checkKeyValid("host", "ms_timeout", "size_pool", "is_test");

		host = config.getStr("host", "");
		msTimeout = config.getLong("ms_timeout", 10 * XTime.MS_SEC);
		sizePool = config.getInt("size_pool", 5);
		isTest = config.getBool("is_test", false);

		// An empty host switches to absolute-URL mode, where every request path must itself be a
		// full URL.
		isNoHost = host.equals("");
		// One timeout covers connect, write, read and the whole call; OkHttp's own retry is off so
		// failover happens only in request's loop, and up to sizePool idle connections are kept
		// for 5 * XTime.MS_MIN ms.
		client = new OkHttpClient.Builder()
				.connectTimeout(msTimeout, TimeUnit.MILLISECONDS)
				.writeTimeout(msTimeout, TimeUnit.MILLISECONDS)
				.readTimeout(msTimeout, TimeUnit.MILLISECONDS)
				.callTimeout(msTimeout, TimeUnit.MILLISECONDS)
				.retryOnConnectionFailure(false)
				.connectionPool(new ConnectionPool(sizePool, 5 * XTime.MS_MIN, TimeUnit.MILLISECONDS))
				.build();

		initBalance();
	}

	/**
	 * @param name 服务名
	 */
	public XRest(@NonNull String name) {
		// The "xrest_" prefix is added here so the config passes checkNamePrefix in init.
		init(new XConfig("xrest_" + name));
	}

	/**
	 * @param config 配置
	 */
	public XRest(@NonNull XConfig config) {
		init(config);
	}

	/**
	 * @param param 请求参数
	 * @return 返回结果
	 */
	Result request(@NonNull RequestParam param) {
		try {
			Request.Builder builderRequest = new Request.Builder();
			// addHeader appends, so a caller header also named X-Source is sent as an extra value,
			// not a replacement.
			builderRequest.addHeader("X-Source", X.name);

			// 设置header
			Param paramClient = param.paramClient;
			XObj header = paramClient.header;
			if (!XObj.isEmpty(header)) {
				header.getMap().entrySet().forEach(entry -> {
					String key = XClas.toStr(entry.getKey());
					String value = XClas.toStr(entry.getValue());
					builderRequest.addHeader(key, value);
				});
			}

			// 设置参数
			XObj query = paramClient.query;
			// Example: query {a:1, b:2} gives "?a=1&b=2". Keys and values are URL-encoded. An empty
			// or missing query adds nothing, not a bare "?".
			StringJoiner builderQuery = new StringJoiner("&");
			if (!XObj.isEmpty(query)) {
				query.getMap().entrySet().forEach(entry -> {
					String key = URLEncoder.encode(XClas.toStr(entry.getKey()), StandardCharsets.UTF_8);
					String value = URLEncoder.encode(XClas.toStr(entry.getValue(), "null"), StandardCharsets.UTF_8);
					builderQuery.add(key + "=" + value);
				});
			}
			String strQuery = builderQuery.toString();
			if (!XStr.isEmpty(strQuery)) {
				strQuery = "?" + strQuery;
			}

			// The verb hook runs once, before any URL is set; GET passes none, so the builder's
			// default GET method applies.
			XConsumer<Request.Builder> updateBuilder = param.updateBuilder;
			if (updateBuilder != null) {
				updateBuilder.accept(builderRequest);
			}

			// 负载均衡,host挂掉时换host重新请求
			String host =  null;
			XTrace trace = new XTrace(3);
			// Exits only by returning a Result or throwing; each host-down failure that the
			// balancer accepts leads to a fresh balance.get() and another attempt.
			while (true) {
				try {
					// 获取host
					host = balance.get();
					// 取得具体的url
					String path = paramClient.path;
					// Building a URL here makes a relative path fail with MalformedURLException,
					// an IOException whose message matches no host-down prefix, so it is rethrown
					// without retry.
					if (isNoHost) {
						// 路径不能为空和相对路径
						new URL(path);
					} else {
						if (path == null) {
							path = "/";
						}
						if (!path.startsWith("/")) {
							path = "/" + path;
						}
					}
					String url = String.format("%s%s%s", host, path, strQuery);
					builderRequest.url(url);

					// 输出请求信息
					Request request = builderRequest.build();
					if (isTest) {
						X.console(String.format("%s:%s", request.method(), request.url()), trace);
					}
					// 发送请求
					try (Response response = client.newCall(request).execute()) {
						Result.ResultBuilder builderResult = Result.builder();
						// 没有host时从path中获取
						if (isNoHost) {
							host = XUrl.getOrigin(path);
						}
						builderResult.host(host);
						builderResult.code(response.code());
						builderResult.message(response.message());
						XObj headerResult = new XObj();
						builderResult.header(headerResult);
						Headers headerResponse = response.headers();
						// Headers.get returns the last value, so a repeated response header keeps
						// only its last value.
						headerResponse.names().forEach(name -> headerResult.put(name, headerResponse.get(name)));

						ResponseBody body = response.body();
						String pathDownload = paramClient.pathDownload;
						// With a download path the parent directory is created and the body is
						// streamed into the file, leaving Result.body null.
						if (pathDownload != null) {
							XFile.mkdir(XFile.dirname(pathDownload));
							File file = new File(pathDownload);

							BufferedSource source = body.source();
							try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
								sink.writeAll(source);
							}
						} else {
							// Reads the whole body into memory as text.
							String bodyStr = body.string();
							builderResult.body(bodyStr);
						}

						// 返回结果
						return builderResult.build();
					}
				} catch (IOException e) {
					// String.valueOf turns a null message into "null" so startsWith below cannot
					// fail.
					String msg = String.valueOf(e.getMessage());

					// 判断host是否挂掉,没有挂掉则直接抛出异常
					boolean isHostDown = false;
					// Only messages starting with a listed prefix count as host down; timeouts and
					// other IO errors are thrown at once, and balance.sleep returning false stops
					// retrying for this host.
					for (String prefix : SET_PREFIX_MSG_HOST_DOWN) {
						if (!msg.startsWith(prefix)) {
							continue;
						}

						// 挂掉时交给balance处理这个host,不能再重试则抛出异常
						isHostDown = true;
						if (!balance.sleep(host)) {
							throw e;
						}
						break;
					}
					if (!isHostDown) {
						throw e;
					}
				}
			}
		} catch (IOException e) {
			// Every IOException, including one rethrown from the loop, leaves here wrapped by
			// XError.init.
			throw XError.init(e);
		}
	}

	/**
	 * @param param 请求参数
	 * @return 请求内容
	 */
	static RequestBody buildBodyReq(@NonNull Param param) {
		// The body's toString() output is sent as is, labelled application/json.
		return RequestBody.create(param.body.toString(), okhttp3.MediaType.parse("application/json"));
	}

	/**
	 * @param param 请求参数
	 * @return 返回结果
	 */
	Result requestGet(@NonNull Param param) {
		return request(RequestParam.builder().paramClient(param).build());
	}

	/**
	 * @param param 请求参数
	 * @return 返回结果
	 */
	public Result get(@NonNull Param param) {
		return requestGet(param);
	}

	/**
	 * @return 返回结果
	 */
	public Result get() {
		return requestGet(Param.builder().build());
	}

	/**
	 * @param path 路径
	 * @return 返回结果
	 */
	public Result get(@NonNull String path) {
		return requestGet(Param.builder().path(path).build());
	}

	/**
	 * @param query 参数
	 * @return 返回结果
	 */
	public Result get(@NonNull XObj query) {
		return requestGet(Param.builder().query(query).build());
	}

	/**
	 * @param path  路径
	 * @param query 参数
	 * @return 返回结果
	 */
	public Result get(@NonNull String path, @NonNull XObj query) {
		return requestGet(Param.builder().path(path).query(query).build());
	}

	/**
	 * @param func    发送json数据函数
	 * @param builder 请求构造器
	 * @param param   参数
	 */
	static void sendJson(@NonNull XFunction<RequestBody, Request.Builder> func, @NonNull Request.Builder builder, @NonNull Param param) {
		// func is the builder's post or put method reference, so the JSON body is attached with
		// the chosen verb.
		func.apply(buildBodyReq(param));
	}

	/**
	 * @param param 请求参数
	 * @return 返回结果
	 */
	Result requestPost(@NonNull Param param) {
		String pathUpload = param.pathUpload;
		// Without an upload path a body is required and sent as JSON; with one, a multipart form
		// carrying the file is sent and the body field is not used.
		if (pathUpload == null) {
			// 设置发送数据
			XError.checkFieldNull(param, "body");
			return request(RequestParam.builder().paramClient(param)
					.updateBuilder(b -> sendJson(b::post, b, param)).build());
		}

		// 上传文件
		File file = new File(pathUpload);
		// A single form part named "file" carries the file under its own name.
		okhttp3.RequestBody body = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", file.getName(),
						okhttp3.RequestBody.create(file, MediaType.parse("multipart/form-data")))
				.build();
		return request(RequestParam.builder().paramClient(param).updateBuilder(b -> b.post(body)).build());
	}

	/**
	 * @param param 请求参数
	 * @return 返回结果
	 */
	public Result post(@NonNull Param param) {
		return requestPost(param);
	}

	/**
	 * @param body 内容
	 * @return 返回结果
	 */
	public Result post(@NonNull XObj body) {
		return requestPost(Param.builder().body(body).build());
	}

	/**
	 * @param path 路径
	 * @param body 内容
	 * @return 返回结果
	 */
	public Result post(@NonNull String path, @NonNull XObj body) {
		return requestPost(Param.builder().path(path).body(body).build());
	}

	/**
	 * @param param 请求参数
	 * @return 返回结果
	 */
	Result requestPut(@NonNull Param param) {
		// 设置发送数据
		XError.checkFieldNull(param, "body");
		// PUT has no upload branch, so a body is always required.
		return request(RequestParam.builder().paramClient(param)
				.updateBuilder(b -> sendJson(b::put, b, param)).build());
	}

	/**
	 * @param param 请求参数
	 * @return 返回结果
	 */
	public Result put(@NonNull Param param) {
		return requestPut(param);
	}

	/**
	 * @param body 内容
	 * @return 返回结果
	 */
	public Result put(@NonNull XObj body) {
		return requestPut(Param.builder().body(body).build());
	}

	/**
	 * @param path 路径
	 * @param body 内容
	 * @return 返回结果
	 */
	public Result put(@NonNull String path, @NonNull XObj body) {
		return requestPut(Param.builder().path(path).body(body).build());
	}

	/**
	 * @param param 请求参数
	 * @return 返回结果
	 */
	Result requestDelete(@NonNull Param param) {
		// DELETE is sent with no request body.
		return request(RequestParam.builder().paramClient(param).updateBuilder(b -> b.delete()).build());
	}

	/**
	 * @param param 请求参数
	 * @return 返回结果
	 */
	public Result delete(@NonNull Param param) {
		return requestDelete(param);
	}

	/**
	 * @return 返回结果
	 */
	public Result delete() {
		return requestDelete(Param.builder().build());
	}

	/**
	 * @param path 路径
	 * @return 返回结果
	 */
	public Result delete(@NonNull String path) {
		return requestDelete(Param.builder().path(path).build());
	}

	/**
	 * @param query 参数
	 * @return 返回结果
	 */
	public Result delete(@NonNull XObj query) {
		return requestDelete(Param.builder().query(query).build());
	}

	/**
	 * @param path  路径
	 * @param query 参数
	 * @return 返回结果
	 */
	public Result delete(@NonNull String path, @NonNull XObj query) {
		return requestDelete(Param.builder().path(path).query(query).build());
	}

	/**
	 * evictAll closes the pool's idle connections.
	 */
	void closeConnection() {
		client.connectionPool().evictAll();
	}

	/**
	 * 重新加载配置
	 */
	public void reload() {
		// Rebuilds the balancer from the host value already held; the config is not reread.
		closeConnection();
		initBalance();
	}

	@Override
	public void close() {
		closeConnection();
		balance.close();
	}

	/**
	 * Pairs the caller's Param with the verb-specific builder callback for one call to request.
	 */
	@Getter
	@Builder
	@AllArgsConstructor(access = AccessLevel.PACKAGE)
	static class RequestParam {
		/**
		 * 客户端参数
		 */
		Param paramClient;
		/**
		 * 配置请求参数
		 */
		transient XConsumer<Request.Builder> updateBuilder;
	}

	/**
	 * 请求结果
	 */
	@Getter
	@AllArgsConstructor(access = AccessLevel.PACKAGE)
	@Builder(access = AccessLevel.PACKAGE)
	public static final class Result extends XObject {
		/**
		 * 域名地址
		 */
		String host;
		/**
		 * 状态码
		 */
		Integer code;
		/**
		 * 信息
		 */
		String message;
		/**
		 * 响应头
		 */
		XObj header;
		/**
		 * 响应内容
		 */
		String body;
	}

	/**
	 * 请求参数
	 */
	@Getter
	@Builder
	@AllArgsConstructor(access = AccessLevel.PACKAGE)
	public static final class Param extends XObject {
		/**
		 * 路径
		 */
		String path;
		/**
		 * 查询参数
		 */
		XObj query;
		/**
		 * 请求头
		 */
		XObj header;
		/**
		 * 请求内容
		 */
		Object body;
		/**
		 * 上传文件地址
		 */
		String pathUpload;
		/**
		 * 下载文件地址
		 */
		String pathDownload;
	}
}
