package app.eltavik.voice

import java.io.IOException

/** An HTTP error response, keeping the status code and the response body. */
class EngineHttpException(val code: Int, val body: String) : IOException("HTTP $code ${body.take(160)}")
