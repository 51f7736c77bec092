/*
 * Lets the user choose, crop and return an image path to the calling screen, for either a company
 * logo or a signature depending on the "type" extra. A tap on the image checks storage permissions
 * and opens a picker. The picked URI goes to a cropper, and the cropped file, compressed when
 * large, becomes the logo path. The save button's label doubles as its mode: "Submit" returns the
 * path with the show flag set, and "Remove" clears it and returns an empty path.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.cropimage.CropImage
import com.pelvara.livekeeping.cropimage.CropImageView
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.utils.Utility

import id.zelory.compressor.Compressor
import kotlinx.android.synthetic.main.activity_configuration_invoice_company_logo.*

import java.io.File

class ConfigurationInvoiceCompanyLogoActivity:AppCompatActivity() {
    /**
     * Holds the picked image URI as a string after the pick result, then the cropped (and possibly
     * compressed) file path. The permission result for request 201 reads it to start cropping, so
     * it must be set before that request is made.
     */
    private var selectedImagePath: String = ""
    /**
     * Path of the current logo, seeded from the "setCompanyLogoImage" extra and replaced by each
     * successful crop. It is what Submit returns and what checkValidation tests.
     */
    private var jsonCompanyLogo: String = ""
    private var jsonShowCompanyLogo: Boolean = false

    // The switch is wired up but toggling it has no effect
    private val onCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration_invoice_company_logo)

        // The signature title is the default. Only a "type" of "companyLogo" switches it, so any
        // other type, or no extra at all, keeps the signature title.
        tvTitle?.text = resources.getString(R.string.str_signature)
        btnSave.text = "Submit"

        if (intent.hasExtra("type")) {
            if (intent.getStringExtra("type")=="companySignature"){
                tvTitle?.text = resources.getString(R.string.str_signature)
            }
            if (intent.getStringExtra("type")=="companyLogo"){
                tvTitle?.text = resources.getString(R.string.str_company_logo)
            }
        }

        llLeft.setOnClickListener { onBackPressed() }
        llRight.visibility = View.INVISIBLE

        if (intent.hasExtra("showCompanyLogoImage")) {
            jsonShowCompanyLogo = intent.getBooleanExtra("showCompanyLogoImage", false)
        }
        if (intent.hasExtra("setCompanyLogoImage")) {
            jsonCompanyLogo = intent.getStringExtra("setCompanyLogoImage")!!
        }

        // An incoming logo puts the button in Remove mode. With none it stays in Submit mode,
        // which checkValidation refuses until an image has been cropped.
        if (jsonCompanyLogo.isNotEmpty())
            btnSave.text="Remove"



        val circularProgressDrawable = CircularProgressDrawable(this)
        circularProgressDrawable.strokeWidth = 5f
        circularProgressDrawable.centerRadius = 30f
        circularProgressDrawable.setColorSchemeColors(
            ContextCompat.getColor(
                applicationContext,
                R.color.colorDarkGreen
            )
        )
        circularProgressDrawable.start()
        // Both caches are off, so the image is read from its source on every load rather than from
        // an earlier copy held under the same path. The spinner shows while loading and
        // select_defaultimg shows on failure.
        Glide.with(this)
            .asBitmap()
            .load(jsonCompanyLogo)
            .apply(
                RequestOptions()
                    .error(R.drawable.select_defaultimg)
                    .placeholder(circularProgressDrawable)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            ).into(ivCompanyLogo)
        ivCompanyLogo.setOnClickListener {
            onClickSelectCompanyLogo()
        }

        scShowCompanyLogo.setOnCheckedChangeListener(onCheckedChangeListener)

        btnSave.setOnClickListener {
            // Validation runs before either mode, so with no logo neither branch runs and only the
            // info toast appears.
            if (checkValidation()){
                // The label is compared literally, so changing these strings where the text is set
                // would stop both branches from matching.
                if (btnSave.text=="Submit"){
                    val intent = Intent()
                    intent.putExtra("showCompanyLogoImage", true)
                    intent.putExtra("setCompanyLogoImage", jsonCompanyLogo)
                    setResult(Activity.RESULT_OK, intent)
                    onBackPressed()
                }
                // Remove records a cleared result but stays on the screen in Submit mode with the
                // placeholder image, so a replacement can be picked, and a later Submit overwrites
                // this result. The Submit test comes first, so switching the label to Submit here
                // does not trigger it in the same click.
                if (btnSave.text=="Remove"){
                    jsonCompanyLogo = ""
                    val intent = Intent()
                    intent.putExtra("showCompanyLogoImage", false)
                    intent.putExtra("setCompanyLogoImage", "")
                    setResult(Activity.RESULT_OK, intent)
                    btnSave.text="Submit"
                    ivCompanyLogo.setImageResource(R.drawable.select_defaultimg)
                }
            }

        }
    }

    private fun checkValidation():Boolean{
        if (jsonCompanyLogo.isEmpty() || jsonCompanyLogo == ""){
            ToastHelper.displayInfo(R.string.str_notshow_company_logo)
            return false
        }
        return true
    }

    /**
     * Opens the picker only when both storage permissions are already held; otherwise nothing
     * starts here, and the helper's approve callback in onRequestPermissionsResult calls this
     * method again.
     */
    private fun onClickSelectCompanyLogo() {
        val permissions = PermissionHelper.getInstance(this)
            .checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        if (permissions) {
            CropImage.startPickImageActivity(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this).onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    onClickSelectCompanyLogo()
                }
            })
        // Separate from the helper: request 201 is the single read permission asked for after a
        // pick, and granting it resumes cropping of the URI saved in selectedImagePath.
        if (requestCode == 201 && permissions.size == 1 && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CropImage.activity(Uri.parse(selectedImagePath))
                .setGuidelines(CropImageView.Guidelines.ON).start(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Request code 200 is handled as the picker's result. Some URIs need read permission
            // first, and in that case cropping waits for the 201 permission result.
            if (requestCode == 200) {
                selectedImagePath =
                    CropImage.getPickImageResultUri(this, data).toString()
                if (CropImage.isReadExternalStoragePermissionsRequired(
                        this,
                        Uri.parse(selectedImagePath)
                    )
                ) {
                    // Runtime permission requests exist only from API 23, the first level above
                    // LOLLIPOP_MR1.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            201
                        )
                } else {
                    CropImage.activity(Uri.parse(selectedImagePath))
                        .setGuidelines(CropImageView.Guidelines.ON).start(this)
                }
            }

            // Request code 203 is handled as the cropper's result. For example, a 3 MB crop is
            // over the limit and its path is replaced by the compressor's output file, while a 500
            // KB crop keeps its cropped path.
            if (requestCode == 203) {
                val result = CropImage.getActivityResult(data)
                val resultUri = result.uri
                try {
                    selectedImagePath = resultUri.path!!
                    val file = File(selectedImagePath)
                    // Compress images larger than 1 MB
                    if (file.length() > 1048576) {
                        val compress = Compressor(this).compressToFile(File(selectedImagePath))
                        selectedImagePath = compress.absolutePath
                    }

                    // A successful crop always leaves the button in Submit mode, even if it showed
                    // Remove, so the new logo must be confirmed.
                    if (selectedImagePath.isNotEmpty()){
                        jsonCompanyLogo = selectedImagePath
                        btnSave.text = "Submit"
                    }
                    Glide.with(this)
                            .asBitmap()
                            .load(selectedImagePath)
                            .apply(
                                    RequestOptions()
                                            .error(R.drawable.logo)
                                            .placeholder(R.drawable.logo)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .skipMemoryCache(true)
                            ).into(ivCompanyLogo)
                } catch (e: Exception) {
                    // Any failure while reading, compressing or loading is only logged. If it
                    // happens before the assignment above, the previous logo path stays in place.
                    LogHelper.e(e.message!!)
                }

            }
        }
    }

    /**
     * Back navigation, both from the header and after Submit, goes through Utility.killActivity
     * instead of the default handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
