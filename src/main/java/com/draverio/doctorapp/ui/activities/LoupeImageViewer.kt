/*
 * Opens an image file in a zoomable view, and dismissing that view closes the screen. onCreate
 * reads the path extra, binds the views, starts a Glide load and then attaches Loupe, which needs
 * both the ImageView and its container to be bound already.
 */
package com.draverio.doctorapp.ui.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.igreenwood.loupe.Loupe
import com.draverio.doctorapp.R
import java.io.File

class LoupeImageViewer : AppCompatActivity() {
    lateinit var container: RelativeLayout
    private lateinit var imageView: ImageView
    var filePath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loupe_image_viewer)


        getExtras()

        initialLayout()

        loadImage()

        initialLoupe()
    }

    fun getExtras() {
        // Without extras, filePath keeps its default. With extras, the "path" string must be
        // present or the !! throws.
        if (intent.extras != null) {
            val bundle = intent.extras!!
            filePath = bundle.getString("path")!!
        }
    }

    fun initialLayout() {
        imageView = findViewById(R.id.image)
        container = findViewById(R.id.container)
    }

    fun loadImage() {
        // Glide is only asked to load when a file exists at filePath, and the load itself runs
        // asynchronously.
        if (File(filePath).exists()) {
            Glide.with(this).load(filePath).into(this.imageView)
        }
    }

    fun initialLoupe() {
        Loupe.create(imageView, container) {
            onViewTranslateListener = (object : Loupe.OnViewTranslateListener {
                override fun onStart(view: ImageView) {
                }

                override fun onViewTranslate(view: ImageView, amount: Float) {
                }

                override fun onRestore(view: ImageView) {
                }

                // Dismissing the image through Loupe finishes the activity, and the other three
                // callbacks do nothing.
                override fun onDismiss(view: ImageView) {
                    finish()
                }

            })
        }
    }
}
