/*
 * Enumerates the states a transfer can report, from STARTING to CANCELLED.
 */
package app.temp.prototype.transfer

enum class TransferState { STARTING, RUNNING, DONE, FAILED, CANCELLED }
