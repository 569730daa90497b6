/*
 * Stand-in for the map SDK's style Expression and its builders: an operator with its arguments,
 * written out as style JSON by toJson().
 */
package com.mapbox.maps.extension.style.expressions.generated

class Expression internal constructor(private val operator: String, private val arguments: List<Any>) {

    fun toJson(): String =
        (listOf("\"" + operator + "\"") + arguments.map { if (it is Expression) it.toJson() else it.toString() })
            .joinToString(",", "[", "]")

    override fun toString(): String = toJson()

    /**
     * These builders offer only literal(Double), zoom, linear and stop, a small part of the SDK's
     * expression operators, which this stub lacks.
     */
    open class ExpressionBuilder internal constructor(internal val operator: String) {
        internal val arguments = ArrayList<Any>()

        fun literal(value: Double) {
            arguments.add(value)
        }

        fun zoom() {
            arguments.add(Expression("zoom", emptyList()))
        }

        fun build(): Expression = Expression(operator, arguments)
    }

    class InterpolatorBuilder internal constructor(operator: String) : ExpressionBuilder(operator) {
        fun linear() {
            arguments.add(Expression("linear", emptyList()))
        }

        fun stop(block: ExpressionBuilder.() -> Unit) {
            arguments.addAll(ExpressionBuilder("stop").apply(block).arguments)
        }
    }
}
