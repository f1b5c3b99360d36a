/*
 * Turns a failed update-check HTTP response into a user-facing Russian message, choosing by status
 * code first, then by whether the body looks like HTML, then falling back to the body's first
 * line.
 */
package com.garvimex.update

internal fun formatUpdateCheckHttpError(statusCode: Int, responseBody: String): String {
    val trimmed = responseBody.trim()
    // Any body starting with '<' counts as HTML, so an XML error body is treated as a page too.
    val looksLikeHtmlPage =
        trimmed.startsWith("<") || trimmed.contains("<html", ignoreCase = true)
    return when {
        statusCode == 404 ->
            "Файл обновлений не найден на сервере (HTTP 404). " +
                    "Проверьте публикацию update.json или установите новую сборку с acme.example."
        statusCode == 410 ->
            "Адрес проверки обновлений устарел (HTTP 410). " +
                    "Установите актуальную версию EClerk 2.0 с сайта acme.example — в ней указан новый каталог обновлений."
        statusCode == 403 ->
            "Доступ к серверу обновлений запрещён (HTTP 403)."
        statusCode in 500..599 ->
            "Сервер обновлений временно недоступен (HTTP $statusCode). Попробуйте позже."
        // Reached only for codes outside 403, 404, 410 and 500–599, and HTML bodies are never
        // quoted.
        looksLikeHtmlPage ->
            "Сервер обновлений вернул ошибку HTTP $statusCode. Проверьте интернет или обратитесь в поддержку ACME."
        else -> {
            val firstLine = responseBody.trim().lineSequence().firstOrNull().orEmpty()
            // A 300-character first line is cut to 120, and a blank body gives the generic
            // message.
            val snippet = firstLine.take(120)
            if (snippet.isEmpty()) {
                "Ошибка HTTP $statusCode при загрузке манифеста обновлений."
            } else {
                "Ошибка HTTP $statusCode: $snippet"
            }
        }
    }
}
