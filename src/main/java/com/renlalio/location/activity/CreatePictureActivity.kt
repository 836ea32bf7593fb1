/*
 * Collects a nickname, a remark and a picked image. It uploads the compressed image with OSSUtils,
 * then uses the returned server path to ask CreatePictureViewModel to send the picture position.
 * Checks run in the order nickname, remark, image, and only the first missing item is reported. On
 * success it sets RESULT_OK and finishes.
 */
package com.renlalio.location.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.renlalio.baselibrary.utils.imageCompress
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.OSSUtils
import com.renlalio.location.R
import com.renlalio.location.model.CreatePictureViewModel
import java.io.IOException

/**
 * 照片定位：填写TA的昵称和备注、选择照片，压缩上传后发送，成功后回到定位记录
 */
class CreatePictureActivity : AppCompatActivity(R.layout.activity_create_picture) {
    companion object {
        /**
         * Request code matched in onActivityResult to tell the gallery pick apart from other
         * results.
         */
        private const val PICK_CODE = 130
    }

    private val pictureViewModel by lazy { ViewModelProvider(this)[CreatePictureViewModel::class.java] }
    /**
     * Set only by a successful pick. send copies it into a local so the null check smart-casts.
     */
    private var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.pictureChoose).setOnClickListener {
            // ACTION_PICK on the external images collection. The chosen item's content uri comes
            // back in onActivityResult.
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_CODE)
        }
        findViewById<View>(R.id.sendPicture).setOnClickListener { send() }
    }

    private fun send() {
        val nick = findViewById<EditText>(R.id.pictureNick).text.toString()
        val remark = findViewById<EditText>(R.id.pictureRemark).text.toString()
        val uri = imageUri
        when {
            nick.isEmpty() -> toast("请输入TA的昵称")
            remark.isEmpty() -> toast("请输入备注")
            uri == null -> toast("请选择照片")
            else -> try {
                // 上传的回调在OSS的线程上，回到主线程再发送
                OSSUtils.pushFile(pictureViewModel.uriToFile(uri).imageCompress(), { _, servicePath ->
                    runOnUiThread {
                        // Runs on the main thread because of runOnUiThread. From here the
                        // ViewModel's callbacks either toast or set the result and finish.
                        pictureViewModel.sendPicturePosition(nick, remark, servicePath, {
                            toast("发送成功")
                            setResult(RESULT_OK)
                            finish()
                        }, { toast(it) })
                    }
                }, { runOnUiThread { toast("图片上传失败") } })
            } catch (e: IOException) {
                // Only an IOException thrown before pushFile returns lands here. Upload failures
                // arrive through the failure callback instead.
                toast("图片上传失败")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Cancelled picks and empty results are ignored, and any earlier image is kept.
        if (requestCode == PICK_CODE && resultCode == RESULT_OK && uri != null) {
            imageUri = uri
            // Glide previews the picked image; this same uri is the one send uploads.
            Glide.with(this).load(uri).into(findViewById<ImageView>(R.id.pictureImage))
        }
    }
}
