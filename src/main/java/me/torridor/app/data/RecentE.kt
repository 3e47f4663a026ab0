/*
 * Has the same fields as Recent plus a count that defaults to zero; it carries no Room
 * annotations.
 */
package me.torridor.app.data

import java.util.Date

data class RecentE(var id: String,
                   var adId: Int,
                   var title: String,
                   var desc: String,
                   var url: String,
                   var date: Date,
                   var count: Int = 0)
