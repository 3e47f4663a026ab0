/*
 * A ViewModel subclass that adds no fields or methods.
 */
package me.torridor.app

import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel() {

}
