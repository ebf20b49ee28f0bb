/*
 * Shows the user's own husen as locked, touch-disabled previews in a RecyclerView, with an
 * add/remove toggle and a share toggle on each row. The add toggle's selected state is read from
 * SQLiteManager at bind time and flipped after each database write. The share toggle does one of
 * three things. It asks to confirm an unload and hands that to the fragment, or it offers nickname
 * registration when no nickname is stored, or it opens the upload screen. Both screens are started
 * through the fragment so their results come back there.
 */
package jp.velrilio.quickmemo.view.setting.husenlist.imageshare

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import jp.velrilio.quickmemo.R
import jp.velrilio.quickmemo.data.PropertyDirector
import jp.velrilio.quickmemo.data.SQLiteManager
import jp.velrilio.quickmemo.data.UserImgHusenDAO
import org.jetbrains.anko.alert

/**
 * itemList is a var, so it can be replaced from outside. The adapter does not notify the
 * RecyclerView by itself.
 */
class MyHusenListAdapter(val fragment: HusenImageShareUserFragment,val activity: Activity, var itemList: List<UserImgHusenDAO>) :
    androidx.recyclerview.widget.RecyclerView.Adapter<MyHusenListViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHusenListViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.myhusenimageshare_item_layout, parent, false)
        return MyHusenListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Each bind sets every listener and state again, because holders are reused across positions.
     */
    override fun onBindViewHolder(holder: MyHusenListViewHolder, position: Int) {
        //プレビュー用なのでタッチやロックは無効
        holder.husen.isEnabled = false
        holder.husen.setLock(true)
        holder.husen.update(itemList[position].husenBgData)

        //追加取消ボタンの制御
        holder.addHusenButton.isSelected = SQLiteManager(activity).isAddedImageHusen(itemList[position].husenBgData.bgName)
        // The click uses the position captured at bind time, not the holder's current adapter
        // position.
        holder.addHusenButton.setOnClickListener {
            if(holder.addHusenButton.isSelected){
                //すでに追加済みの場合
                Toast.makeText(activity,activity.getString(R.string.imageshareRemovedMsg),Toast.LENGTH_SHORT).show()
                SQLiteManager(activity).deleteUserAddedHusen(itemList[position].husenBgData.bgName)
            }else{
                //未追加の場合
                Toast.makeText(activity,activity.getString(R.string.imageshareAddedMsg),Toast.LENGTH_SHORT).show()
                SQLiteManager(activity).addUserAddedHusen(itemList[position].husenBgData.bgName)
            }
            // The state flips only after the write, so the next click takes the other branch. For
            // example, selected true means delete, after which it becomes false and the next click
            // adds.
            holder.addHusenButton.isSelected = !holder.addHusenButton.isSelected
        }

        //共有ボタンの制御
        holder.uploadBtn.isSelected = itemList[position].uploaded
        // The checks run in order: uploaded rows go to the unload confirmation, then an empty
        // nickname goes to registration, and everything else goes to upload.
        holder.uploadBtn.setOnClickListener {
            //アンロード処理の実行
            if(holder.uploadBtn.isSelected){
                activity.alert (R.string.imageshareUnloadAlertMsg){
                    negativeButton(android.R.string.cancel){

                    }
                    //共有を終了する
                    positiveButton(android.R.string.yes){
                        //最終的なアンロード処理はFragmentにまかせる
                        fragment.unload(position){

                        }
                    }
                }.show()
            }else if(PropertyDirector.getInstance(activity).nickname == ""){
                //ニックネーム未登録
                activity.alert(R.string.imageShareRegisterNickname){
                    negativeButton(android.R.string.cancel){

                    }
                    positiveButton(android.R.string.yes){
                        val intent = Intent(activity,ImageShareNicknameActivity::class.java)
                        // The activity is started from the fragment rather than the activity, so
                        // the result reaches the fragment's onActivityResult with this request
                        // code.
                        fragment.startActivityForResult(intent,HusenImageShareUserFragment.REQUEST_CODE_REGIST_NICKNAME)
                    }
                }.show()
            }else{
                //アップロード処理の実行
                val intent = Intent(activity,ImageShareUploadActivity::class.java)
                // The upload screen receives only the bgName key that identifies the chosen
                // background.
                intent.putExtra("bgName",itemList[position].husenBgData.bgName)
                fragment.startActivityForResult(intent,HusenImageShareUserFragment.REQUEST_CODE_UPLOAD)
            }
        }
    }
}
