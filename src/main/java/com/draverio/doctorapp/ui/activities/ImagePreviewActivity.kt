/*
 * Shows a preview of an image file handed over by the caller and reports the user's choice back.
 * onCreate runs its steps in order: it reads the file from the intent, binds the views before
 * fonts and listeners use them, and then draws the bitmap. Send returns the same File under the
 * same key with RESULT_OK, and back returns RESULT_CANCELED.
 */
package com.draverio.doctorapp.ui.activities

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.draverio.doctorapp.R
import com.draverio.doctorapp.helper.GlobalClass
import java.io.File

class ImagePreviewActivity : AppCompatActivity() {

    lateinit var imageFile: File
    lateinit var image: ImageView
    lateinit var btnSend: FloatingActionButton
    lateinit var btnBack: TextView
    lateinit var globalClass: GlobalClass


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)

        globalClass = application as GlobalClass

        getExtras()

        initialElements()

        initialFonts()

        setActionListener()

        loadImageInImageView(imageFile)
    }

    fun getExtras() {
        // imageFile is only assigned when extras exist, and later steps read it, so the caller
        // needs to supply an "image_file" Serializable.
        intent.extras?.let { bundle ->
            imageFile = bundle.getSerializable("image_file") as File
        }
    }

    fun initialElements() {
        image = findViewById(R.id.imageView)
        btnSend = findViewById(R.id.btn_send)
        btnBack = findViewById(R.id.toolbar_with_back_btn_back)
    }

    fun initialFonts() {
        btnBack.typeface = globalClass.typefaceMedium
    }

    fun setActionListener() {
        btnBack.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        btnSend.setOnClickListener {
            val intent = Intent()
            intent.putExtra("image_file", imageFile)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    fun loadImageInImageView(imageFile: File) {
        // If the file does not exist, the ImageView is left as it is. Otherwise decodeFile loads
        // the whole image synchronously on the main thread.
        if (imageFile.exists()) {
            image.setImageBitmap(BitmapFactory.decodeFile(imageFile.absolutePath))
        }
    }
}
