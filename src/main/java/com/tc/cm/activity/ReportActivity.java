/*
 * Collects a feedback report with a proposal, advice, optional contact and an optional screenshot,
 * and sends it through ApiClient. The image is picked with the system picker under request code
 * 21. onActivityResult copies the pick into the external cache, compresses the copy and keeps two
 * values: requestKey, the original file name shown on the button, and imagePath, the cache copy.
 * The toolbar button sends submitIssue first, and only when the reply's issues.status is "OK" and
 * an image is attached does it upload the copy with uploadIssueImage under the same requestKey.
 */
package com.tc.cm.activity;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.R;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.metro.ApiClient;
import app.metro.AppState;

import ui.DialogHelper;

public class ReportActivity extends BaseActivity
{
  
  public EditText proposalInput;
  public EditText adviceInput;
  public EditText contactInput;
  public TextView statusView;
  /**
   * File name of the picked image; non-null means an image is attached, and it decides both the
   * button label and the dialog shown on tap.
   */
  public String requestKey;
  /**
   * Path of the compressed cache copy, which is the file uploaded and later deleted.
   */
  public String imagePath;
  
  // Copies the picked image to storeFileName and returns the path of the original
  public String saveImageFromIntent(Intent intent, String storeFileName)
  {
    // A null intent returns null, so onActivityResult leaves the current image in place.
    if (intent == null) return null;
    File file = new File(storeFileName);
    // Creates the cache folder so the copy has somewhere to go.
    TCUtil.mkDir(file.getParent());
    
    String originFilePath = null;
    
    Uri imageUri = intent.getData();
    if (imageUri != null) 
    {
      // A content Uri is resolved to a file path through the DATA column of its first row.
      Cursor cursor = getContentResolver().query(imageUri, new String[]{MediaColumns.DATA}, null, null, null);
      if (cursor != null)
      {
        int columnIndex = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
        cursor.moveToFirst();
        originFilePath = cursor.getString(columnIndex);
        cursor.close();
      }
      else
      {
        // With no cursor, the Uri path itself is taken as the file path.
        originFilePath = imageUri.getPath();
      }
      // A failed copy is at most logged. The original path is still returned, so the caller
      // treats the image as picked.
      TCUtil.cpFile(originFilePath, storeFileName);
    }
    // Null only when there is no intent or the intent carries no Uri.
    return originFilePath;
  }
  
  private void resetForm()
  {
    // requestKey is cleared before updateImageLabel, so the button shows the upload prompt again.
    requestKey = null;
    imagePath = null;
    updateImageLabel();
    
    proposalInput.setText(null);
    adviceInput.setText(null);
    contactInput.setText(null);
    
    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(adviceInput.getWindowToken(), 0);
  }

  public final void updateImageLabel()
  {
    // Once an image is attached, the button shows its file name instead of the prompt.
    if (requestKey == null)
    {
      statusView.setText("上传截图");
    }
    else
    {
      statusView.setText(requestKey);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData)
  {
    super.onActivityResult(requestCode, resultCode, resultData);
    // Only results of this screen's own picker request are handled, and a cancelled pick keeps the
    // previous image.
    if ((requestCode == 21) && (resultCode == RESULT_OK))
    {
      // A millisecond-based name gives each pick its own cache file.
      String saveImagePath = CMApplication.getInstance().getExternalCachePath() + System.currentTimeMillis() + ".png";
      String currentPath = saveImageFromIntent(resultData, saveImagePath);
      if (currentPath != null)
      {
        // The previous copy is deleted only after a new pick has produced a path.
        if (!TextUtils.isEmpty(imagePath))
        {
          new File(imagePath).delete();
        }
        // For a picked file at /storage/x/IMG_1.jpg, requestKey becomes "IMG_1.jpg".
        requestKey = new File(currentPath).getName();
        imagePath = saveImagePath;
        
        // Compression works on the cache copy, not on the user's original file.
        TCUtil.compressPic2NetSize(saveImagePath);
        
        updateImageLabel();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_report);

    this.statusView = ((TextView)findViewById(R.id.button_upload_image));
    this.statusView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // With an image attached, a tap offers to pick again, remove the image or cancel; without
        // one, it opens the picker directly.
        if (requestKey != null)
        {
          new AlertDialog.Builder(ReportActivity.this).setItems(new String[] { "重新上传", "删除照片", "取消" }, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                // which follows the array order: 0 picks again, 1 removes the image, and 2 matches
                // no case, so the dialog just closes.
                case 0: 
                  startActivityForResult(new Intent("android.intent.action.PICK").setType("image/*"), 21);
                  break;
                case 1: 
                  // The cache copy is deleted only if it is an existing regular file; the state is
                  // cleared either way.
                  if (imagePath != null)
                  {
                    File imageFile = new File(imagePath);
                    if ((imageFile.exists()) && (imageFile.isFile())) {
                      imageFile.delete();
                    }
                  }
                  requestKey = null;
                  imagePath = null;
                  updateImageLabel();
              }
            }
          }).show();
        }
        else
        {
          startActivityForResult(new Intent("android.intent.action.PICK").setType("image/*"), 21);
        }
      }
    });
    
    this.proposalInput = ((EditText)findViewById(R.id.edit_advice_proposal));
    this.adviceInput = ((EditText)findViewById(R.id.edit_advice));
    
    this.contactInput = ((EditText)findViewById(R.id.edit_contact));
    
    // Touching the form hides the keyboard; returning false lets the touch go on to the fields.
    findViewById(R.id.view_form).setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View view, MotionEvent event)
      {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(adviceInput.getWindowToken(), 0);
        return false;
      }
    });
    
    findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        onBackPressed();
      }
    });
    
    findViewById(R.id.toolbar_button).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        final String proposal = proposalInput.getEditableText().toString().trim();
        final String advice = adviceInput.getEditableText().toString().trim();
        
        // At least one of proposal or advice is required; a contact alone does not count as
        // content.
        if ((TextUtils.isEmpty(proposal)) && (TextUtils.isEmpty(advice)))
        {
          new AlertDialog.Builder(ReportActivity.this).setTitle("内容为空").setMessage("你是不是忘记填写内容了？").setPositiveButton(android.R.string.yes, null).show();
        }
        else
        {
          // Without a network the report is never built, and only a toast is shown.
          if (TCUtil.isNetAvailable(ReportActivity.this))
          {
            final DialogHelper dialog = getDialogHelper();
            dialog.setMessage("发送中...");
            dialog.show();
            
            // Unlike the other two fields, the contact is sent untrimmed.
            String contact = contactInput.getEditableText().toString();
            Map<String, Object> data = new HashMap<String, Object>();

            // Empty text fields are left out of the request rather than sent as empty values.
            if (!TextUtils.isEmpty(requestKey))
            {
              data.put("requestKey", requestKey);
            }
            data.put("cityId", AppState.getInstance().getCurrentMetroType());
            data.put("packageVersion", AppState.getInstance().getMetroMap().timestamp);
            if (!TextUtils.isEmpty(advice))
            {
              data.put("advice", advice);
            }
            if (!TextUtils.isEmpty(proposal))
            {
              data.put("proposal", proposal);
            }
            if (!TextUtils.isEmpty(contact))
            {
              data.put("contact", contact);
            }
            // withImage is 1 when a cache copy exists; the copy itself goes in a second request.
            data.put("withImage", imagePath != null ? 1 : 0);
            
            ApiClient.getService().submitIssue(data).enqueue(new Callback()
            {
              @Override
              public void onResponse(Call call, Response response)
              {
                // Any missing body or parse failure leaves success false; a reply of
                // {"issues":{"status":"OK"}} counts as accepted.
                boolean success = false;
                try
                {
                  String content = (String)response.body();
                  JSONObject json = new JSONObject(content);
                  String status = "";
                  if (json.optJSONObject("issues") != null)
                  {
                    status = json.optJSONObject("issues").optString("status");
                  }
                  success = "OK".equals(status);
                } catch (Exception e) {}
                if (success)
                {
                  Toast.makeText(ReportActivity.this,"反馈已发送，感谢您的建议，我们会尽快核对纠正",Toast.LENGTH_SHORT).show();
                  // The screenshot is uploaded separately once the report is accepted
                  if ((!TextUtils.isEmpty(requestKey)) && (!TextUtils.isEmpty(imagePath)))
                  {
                    final File imageFile = new File(imagePath);
                    final RequestBody imageBody = RequestBody.create(
                      MediaType.parse("image/*"),
                      imageFile);
                    ApiClient.getService().uploadIssueImage(requestKey, imageBody).enqueue(new Callback()
                    {
                      @Override
                      public void onResponse(Call call, Response response)
                      {
                        boolean success = false;
                        
                        try
                        {
                          String content = (String)response.body();
                          JSONObject json = new JSONObject(content);
                          String status = "";
                          if (json.optJSONObject("issues") != null)
                          {
                            status = json.optJSONObject("issues").optString("status");
                          }
                          success = "OK".equals(status);
                        }     
                        catch (Exception e) {}
                        
                        // The cache copy is deleted only after a confirmed upload; on a failed
                        // upload it stays on disk.
                        if (success)
                        {
                          imageFile.delete();
                        }
                        
                        // The form is reset even when the screenshot upload fails, because the
                        // report itself was already accepted.
                        dialog.dismiss();
                        resetForm();
                        
                        Toast.makeText(ReportActivity.this, "截图发送" + (success ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
                      }
                      
                      @Override
                      public void onFailure(Call call, Throwable t)
                      {
                        dialog.dismiss();
                      }
                    });
                  }
                  else
                  {
                    // An accepted report without an image resets the form right away.
                    dialog.dismiss();
                    resetForm();
                  }
                }
                else
                {
                  // A rejected report keeps the form filled so it can be sent again.
                  dialog.dismiss();
                  Toast.makeText(ReportActivity.this,"网络不给力，发送失败。请稍后再试",Toast.LENGTH_SHORT).show();
                }
              }
              
              @Override
              public void onFailure(Call call, Throwable t)
              {
                // On a transport failure only the dialog closes; no toast is shown and the form
                // stays filled.
                dialog.dismiss();
              }
            });
          }
          else
          {
            // Shown when TCUtil reports no network; nothing is sent.
            Toast.makeText(ReportActivity.this, "没有检测到网络，请检查连接是否可用", Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
  }

}
