/*
 * Callback interface that receives a request's Result once loading completes.
 */
package com.sylera.music.interfaces;

import com.sylera.music.bean.Result;

public interface RequestListener<T> {
	void loadComplete(Result<T> result);
}
