/*
 * Names the two states of a session: active or ended.
 */
package app.temp.core

enum class SessionStatus { ACTIVE, ENDED }
