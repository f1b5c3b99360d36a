/*
 * Lists the four tones a feedback message can take.
 */
package com.garvimex.theme

enum class FeedbackMessageTone { Success, Error, Warning, Neutral }
