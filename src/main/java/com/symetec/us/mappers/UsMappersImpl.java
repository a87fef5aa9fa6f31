/*
 * Converts between the channel message types and the DTOs field by field, and returns null for
 * null input in both directions.
 */
package com.symetec.us.mappers;

import com.symetec.us.dtos.UsMethodDto;
import com.symetec.us.dtos.UsRespondedArgsDto;
import com.symetec.us.plugins.Usdawei;

public class UsMappersImpl implements UsMappers {
   @Override
   public UsMethodDto methodToUsMethodDto(Usdawei.Method method) {
      if ( method == null ) {
         return null;
      }

      UsMethodDto usMethodDto = new UsMethodDto();

      usMethodDto.name = method.getName();
      // Strings are copied as they are, so a null args or description replaces the DTO's
      // empty-string default with null.
      usMethodDto.args = method.getArgs();
      usMethodDto.className = method.getClassName();
      // A null flag leaves the DTO default in place, so asArgsJson stays true and asStatic stays
      // false.
      if ( method.getAsArgsJson() != null ) {
         usMethodDto.asArgsJson = method.getAsArgsJson();
      }
      if ( method.getAsStatic() != null ) {
         usMethodDto.asStatic = method.getAsStatic();
      }
      usMethodDto.description = method.getDescription();

      return usMethodDto;
   }

   @Override
   public Usdawei.RespondedArgs usRespondedArgsDtoToRespondedArgs(UsRespondedArgsDto usRespondedArgsDto) {
      if ( usRespondedArgsDto == null ) {
         return null;
      }

      Usdawei.RespondedArgs respondedArgs = new Usdawei.RespondedArgs();

      respondedArgs.setArgs( usRespondedArgsDto.args );
      respondedArgs.setDescription( usRespondedArgsDto.description );
      respondedArgs.setRouterPath( usRespondedArgsDto.routerPath );
      respondedArgs.setType( usRespondedArgsDto.type );
      respondedArgs.setAsArgsJson( usRespondedArgsDto.asArgsJson );
      // action and code widen from int to long; because no DTO constructor sets routerPath or
      // code, they arrive as "" and 0 unless assigned directly.
      respondedArgs.setAction( (long)usRespondedArgsDto.action );
      respondedArgs.setCode( (long)usRespondedArgsDto.code );

      return respondedArgs;
   }
}
