/*
 * Declares a callback that receives selected image paths; its default body prints each path.
 */
package com.solvivo.fragment

interface GetSelectImages {
    fun getSelectImages(paths:ArrayList<String>){
        paths.forEach { println(it) }
    }
}
