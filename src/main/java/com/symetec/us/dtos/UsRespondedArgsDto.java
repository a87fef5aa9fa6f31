/*
 * Mutable result holder that UsMappersImpl copies into an outgoing RespondedArgs. Each constructor
 * sets a subset of type, action, args, asArgsJson and description, and the other fields keep their
 * defaults; no constructor sets routerPath or code.
 */
package com.symetec.us.dtos;

public class UsRespondedArgsDto {

   public String  args        = "";
   public String  description = "";
   public String  routerPath  = "";
   public int     action      = 0;
   public long    type        = 0;
   public int     code        = 0;
   public boolean asArgsJson  = true;

   public UsRespondedArgsDto() {
   }


   public UsRespondedArgsDto(long type) {
      this.type = type;
   }

   public UsRespondedArgsDto(long type, int action) {
      this.type   = type;
      this.action = action;
   }

   public UsRespondedArgsDto(long type, int action, String args, boolean asArgsJson) {
      this.type       = type;
      this.args       = args;
      this.action     = action;
      this.asArgsJson = asArgsJson;
   }

   /**
    * For example, new UsRespondedArgsDto(5, "{}") keeps action 0, code 0, asArgsJson true, and an
    * empty description and routerPath.
    */
   public UsRespondedArgsDto(long type, String args) {
      this.type = type;
      this.args = args;
   }

   public UsRespondedArgsDto(long type, String args, boolean asArgsJson) {
      this.type       = type;
      this.args       = args;
      this.asArgsJson = asArgsJson;
   }

   public UsRespondedArgsDto(long type, int action, String args, boolean asArgsJson, String description) {
      this.type       = type;
      this.args       = args;
      this.action     = action;
      this.asArgsJson = asArgsJson;
      this.description = description;
   }
}
