/*
 * Lists the names of required Documents, one row_required_documnets row each, in the order of the
 * list given at construction.
 */
package com.weldatia.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.weldatia.R
import com.weldatia.model.Documents
import com.weldatia.utils.AppSession

import kotlinx.android.synthetic.main.row_required_documnets.view.*

class DocumentsAdapter(private var curr_activity: Activity, private var arrDocuments:ArrayList<Documents>):
RecyclerView.Adapter<DocumentsAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_required_documnets, parent, false)

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val documents=arrDocuments.get(position)

       // Only locale "ar" shows name, and every other locale falls back to enName. Both branches
       // set the text, so a recycled row never keeps an old name.
       if (AppSession.locale=="ar"){
           holder.itemView.tvDocumentsName.text=documents.name
       }else{
           holder.itemView.tvDocumentsName.text=documents.enName
       }
    }

    override fun getItemCount(): Int {
        return arrDocuments.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
