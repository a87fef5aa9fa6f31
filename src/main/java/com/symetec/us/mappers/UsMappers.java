/*
 * Declares two conversions: an incoming Usdawei.Method into UsMethodDto, and a UsRespondedArgsDto
 * into an outgoing Usdawei.RespondedArgs.
 */
package com.symetec.us.mappers;

import com.symetec.us.dtos.UsMethodDto;
import com.symetec.us.dtos.UsRespondedArgsDto;
import com.symetec.us.plugins.Usdawei;

public interface UsMappers {

   UsMethodDto methodToUsMethodDto(Usdawei.Method method);

   Usdawei.RespondedArgs usRespondedArgsDtoToRespondedArgs(UsRespondedArgsDto usRespondedArgsDto);
}
