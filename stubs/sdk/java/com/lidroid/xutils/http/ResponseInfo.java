// Stand-in for xUtils 2's ResponseInfo (com.lidroid.xutils.http): the result of a finished request.
package com.lidroid.xutils.http;

/**
 * This stub has only result and reasonPhrase, while xUtils' ResponseInfo also carries statusCode.
 */
public final class ResponseInfo<T> {
	public final T result;
	public final String reasonPhrase;

	public ResponseInfo(T result, String reasonPhrase) {
		this.result = result;
		this.reasonPhrase = reasonPhrase;
	}
}
