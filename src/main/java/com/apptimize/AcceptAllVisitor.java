/*
 * Accepts every event, view and group node without checking it, and passes the filter given at
 * construction on to its base class.
 */
package com.apptimize;

final class AcceptAllVisitor extends VisitorBase
{
   AcceptAllVisitor(NodeFilter specVisitor)
   {
      super(specVisitor);
   }
   
   @Override
   public boolean accept(EventNode eventTag)
   {
      return true;
   }

   @Override
   public boolean accept(ViewNode viewTag)
   {
      return true;
   }

   @Override
   public boolean accept(GroupNode groupTag)
   {
      return true;
   }
}
