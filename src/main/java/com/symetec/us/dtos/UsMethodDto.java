/*
 * Plain holder for a call request that UsMappersImpl fills from Usdawei.Method; the defaults apply
 * only to fields the mapper leaves untouched or to instances built directly.
 */
package com.symetec.us.dtos;

public final class UsMethodDto {

   public String  name        = "";
   public String  args        = "";
   public String  className   = "";
   public boolean asArgsJson  = true;
   public boolean asStatic    = false;
   public String  description = "";

   @Override
   public String toString() {
      return "UsMethodDto{" + "name='" + name + '\'' + ", args='" + args + '\'' + ", className='" + className + '\'' +
             ", asArgsJson=" + asArgsJson + ", asStatic=" + asStatic + ", description='" + description + '\'' + '}';
   }
}
