/*
 * Captures the generic type ArrayList<Comments> so Gson can deserialize a list.
 */
package com.weldatia.activities

import com.weldatia.model.Comments
import com.google.gson.reflect.TypeToken

internal class CommentsListTypeToken : TypeToken<ArrayList<Comments>>()
