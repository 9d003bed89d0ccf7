package app.temp.core

/**
 * Lokalny, monotoniczny zegar toru.
 *
 * Gwarancje:
 *  - zaczyna od 0 po pierwszym pobraniu (baza ustalona na pierwszym wywołaniu);
 *  - NIGDY nie cofa się (kolejne pobrania nie mniejsze od poprzedniego);
 *  - na odwrócony zegar (raw < origin) zwraca bieżącą
 *    monotoniczną wartość (clamp), zamiast ujemnego timestampa.
 */
class TrackClock {
    private var origin: Long = Long.MIN_VALUE
    private var last: Long = 0L

    fun us(raw: Long): Long {
        // The first call sets the origin, so it returns 0.
        if (origin == Long.MIN_VALUE) origin = raw
        val rel = (raw - origin).coerceAtLeast(0L)
        // Returns the highest value seen so far: origin 1000, raw 1500 gives 500, then raw 900
        // still gives 500.
        last = if (rel < last) last else rel
        return last
    }
}
