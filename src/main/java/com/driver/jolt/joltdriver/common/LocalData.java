/*
 * Decides whether a retailer's store instructions should be shown in a dialog, limiting repeats
 * for each retailer in the private preferences file jolt_opt-out. Set must be called first.
 * isDialog then compares the instructions with those stored under the retailer id and keeps a show
 * count under the id plus "_count".
 */
package com.driver.jolt.joltdriver.common;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalData {

    private SharedPreferences sharedPref;
    private String RetailerID;
    private String StoreInstructions;
    private int Count=0;
    private int MAX_COUNT=15;

    public LocalData(Context context) {
        this.sharedPref = context.getSharedPreferences("jolt_opt-out", Context.MODE_PRIVATE);
    }

    public void Set(String RetailerID, String StoreInstructions){
        this.RetailerID=RetailerID;
        this.StoreInstructions=StoreInstructions;
    }

    private int getCount(){
        return this.sharedPref.getInt(this.RetailerID + "_count", 0);
    }

    /**
     * Null or empty instructions never show. Changed instructions are stored and the count resets
     * to 1. Unchanged instructions show while the count is below 15, adding one each time, so the
     * first call and the next 14 return true. The 16th call and later ones return false until the
     * instructions change.
     */
    public boolean isDialog(){

        String tmp_store_instructions = this.sharedPref.getString(this.RetailerID, "");
        Count=this.getCount();

        if (StoreInstructions==null){
            return false;
        }else if (StoreInstructions.equals("")){
            return false;
        }// Instructions Blank - ignore
        else if(!tmp_store_instructions.equals(StoreInstructions) ){  //New Instructions
            this.SaveStoreInstructions();
            this.SaveCounter(1);
            return true;
        }else if(tmp_store_instructions.equals(StoreInstructions) ){  //Already Exists
            if (Count<MAX_COUNT){
                this.SaveCounter(1+Count);
                return true;
            }// COUNT is LESS - increment counter and show dialog
        }
        if (Count<MAX_COUNT){
            return true;
        }else //EXCEEDED MAX
            return false;


            }

    private void SaveStoreInstructions(){
        SharedPreferences.Editor editor = this.sharedPref.edit();
        editor.putString(this.RetailerID, this.StoreInstructions);
        editor.apply();
    }

    private void SaveCounter(int count){
        SharedPreferences.Editor editor = this.sharedPref.edit();
        editor.putInt(this.RetailerID + "_count", count);
        editor.apply();
    }

    public void RemoveOptOut(){
    }


}
