/*
 * A page the user opened, stored by Room under a caller-supplied string id; adId holds the QR id.
 */
package me.torridor.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class Recent(@PrimaryKey(autoGenerate = false)
                  var id: String,
                  var adId: Int,
                  var title: String,
                  var desc: String,
                  var url: String,
                  var date: Date)
