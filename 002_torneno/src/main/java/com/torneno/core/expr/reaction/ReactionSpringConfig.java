/*
 * Spring configuration that builds the reaction function provider from every ReactionFunction
 * bean, including the console logger defined here. The provider is passed, together with the
 * transaction manager, to the transactional evaluator. The smart-service bridge configuration is
 * imported alongside these beans.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.reaction.smartservicebridge.SmartServiceBridgeSpringConfig;
import com.torneno.sail.TransactionalEvaluator;
import com.torneno.sail.TransactionalEvaluatorImpl;

import java.util.List;

import javax.transaction.TransactionManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({SmartServiceBridgeSpringConfig.class})
public class ReactionSpringConfig {
    @Bean
    public TransactionalEvaluator transactionalEvaluator(TransactionManager transactionManager, ReactionFunctionProvider reactionFunctionProvider) {
        return new TransactionalEvaluatorImpl(transactionManager, reactionFunctionProvider);
    }

    @Bean
    public ReactionFunctionProvider reactionFunctionProvider(List<ReactionFunction> reactionFunctions) {
        return new ReactionFunctionProvider(reactionFunctions);
    }

    @Bean
    public ReactionFunction consoleLoggerReaction() {
        return new ConsoleLogReaction();
    }
}
