/*
 * Turns the parameters of one module call into slider settings held in public fields, all filled
 * once by the constructor. Top-level options are read directly, and each nested group (rect,
 * bubble, bar, handler, value) is read only when its object is present, so otherwise the field
 * initializers stay. Widths, heights, bar thickness and text size pass through UZUtility.dipToPix.
 */
package com.dorrobex.doubleSlider;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

public class Config {
    //orientation
   public String orientation;
    //动画
   public boolean animation;
    //位置
   public int x;
   public int y;
   public int size;
    //气泡状态
   public String bubbleState = "highlight";
    //气泡弹出方向
   public String bubblePopDirection = "top";
    //气泡宽高，文本大小颜色
   public int bubbleWidth;
   /**
    * These defaults are already in pixels and last only while the bubble or bar group is absent.
    */
   public int bubbleHeight = UZUtility.dipToPix(30);
   public int bubbleTextSize = UZUtility.dipToPix(14);
   public String bubbleTextColor = "#888";
   public String bubbleBg;
   public String bubblePrefix = "";
   public String bubbleSuffix = "";
    //bar
   public String barBg;
   public String barBgActive;
   public int barH = UZUtility.dipToPix(4);
    //手柄
    public String handlerLowerBg;
    public String handlerUpperBg;
    public int handlerW;
    public int handlerH;
    //值
    public int valueMin = 0;
    public int valueMax = 100;
    public double valueStep = 0.1;
    public int valueLowerInit = 50;
    public int valueUpperInit = 100;

    public String fixedOn;
    public boolean fixed;

    public String frequency ;

    public Config(UZModuleContext moduleContext){
        orientation = moduleContext.optString("orientation","horizontal");
        animation = moduleContext.optBoolean("animation",true);

        JSONObject rectJson = moduleContext.optJSONObject("rect");
        if(rectJson != null){
            x = rectJson.optInt("x");
            y = rectJson.optInt("y");
            size = rectJson.optInt("size");
        }

        JSONObject bubbleJson = moduleContext.optJSONObject("bubble");
        if(bubbleJson != null){
            // Once bubble is given, keys it leaves out take the optX fallbacks, so a missing state
            // becomes an empty string rather than highlight, and a missing w gives width 0.
            bubbleState = bubbleJson.optString("state");
            bubblePopDirection = bubbleJson.optString("direction");
            bubbleWidth = UZUtility.dipToPix(bubbleJson.optInt("w"));
            bubbleHeight = UZUtility.dipToPix(bubbleJson.optInt("h",30));
            bubbleTextSize = UZUtility.dipToPix(bubbleJson.optInt("size",14));
            bubbleTextColor = bubbleJson.optString("color","#888");
            bubbleBg = bubbleJson.optString("bg");
            bubblePrefix = bubbleJson.optString("prefix");
            bubbleSuffix = bubbleJson.optString("suffix");
        }

        JSONObject barJson = moduleContext.optJSONObject("bar");
        if(barJson != null){
            // A bar object without h gives barH 0, not the 4 dip default.
            barH = UZUtility.dipToPix(barJson.optInt("h"));
            barBg = barJson.optString("bg");
            barBgActive = barJson.optString("active");
        }

        JSONObject handlerJson = moduleContext.optJSONObject("handler");
        if(handlerJson != null){
            handlerW = UZUtility.dipToPix(handlerJson.optInt("w",10));

            // isNull is true for an absent or null h, and then the handler is 4 dip taller than
            // the bar, so the bar group must be parsed first; if dipToPix maps 4 dip to 8 px, bar
            // h 4 gives 8 + 8 = 16 px. Without a handler object, handlerW and handlerH stay 0.
            if(handlerJson.isNull("h")){
                this.handlerH = barH + UZUtility.dipToPix(4);
            }else{
                this.handlerH = UZUtility.dipToPix(handlerJson.optInt("h"));
            }

            this.handlerLowerBg = handlerJson.optString("lowerBg");
            this.handlerUpperBg = handlerJson.optString("upperBg");
        }

        JSONObject valueJson = moduleContext.optJSONObject("value");
        if(valueJson != null) {
            this.valueMin = valueJson.optInt("min");
            this.valueMax = valueJson.optInt("max");
            // Inside value, missing integer keys read as 0, so a missing max is 0 rather than 100,
            // and a missing step reads as NaN from optDouble.
            this.valueStep = valueJson.optDouble("step");
            this.valueLowerInit = valueJson.optInt("lowerInit");
            this.valueUpperInit = valueJson.optInt("upperInit");
        }

        this.fixedOn = moduleContext.optString("fixedOn");
        this.fixed = moduleContext.optBoolean("fixed");
        // Frequency falls back to continuous when not supplied.
        this.frequency = moduleContext.optString("frequency","continuous");
    }
}
