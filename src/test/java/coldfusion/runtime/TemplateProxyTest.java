/*
 * Checks components through CFML pages: each test writes .cfc files with PageRunner.write and then
 * runs a page that uses them, comparing the page output. The tests cover accessors, init, private
 * and static members, inheritance with super, onMissingMethod with argumentCollection, and
 * interfaces with required and default functions. Components must be written before the page that
 * loads them runs. Errors raised while a component is being made show up in the page output, so
 * those checks use contains rather than equality.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.PageRunner;

import org.junit.jupiter.api.Test;

class TemplateProxyTest
{
    /**
     * A component with properties and accessors, an init, a private method, a static member
     * (read by a closure in a static function) and a component that extends it, used from a page.
     */
    @Test
    void componentFromPage() throws Exception
    {
        // Accessors generate getName, setName, getAge and setAge from the properties; the static
        // count rises once for each init call, across both components.
        PageRunner.write("components/Person.cfc", "component accessors='true' {"
                + " property name='name' type='string'; property name='age' type='numeric' default='0';"
                + " static { count = 0; }"
                + " function init(name) { setName(name); static.count++; return this; }"
                + " function describe() { return label() & ' (' & getAge() & ')'; }"
                + " private function label() { return 'Person ' & variables.name; }"
                + " static function scaled() { return arrayToList([1, 2].map((x) => x * static.count)); }"
                + "}");
        // Student inherits init and the properties, and its describe appends to the result of
        // Person's describe.
        PageRunner.write("components/Student.cfc", "component extends='Person' {"
                + " function describe() { return super.describe() & ' student'; }"
                + "}");
        // new Person('Ann') and createObject followed by init('Bob') each run init once, so
        // Person::count reads 2 afterwards.
        String out = PageRunner.page("components/use.cfm", "<cfscript>"
                + "p = new Person('Ann'); p.setAge(30);"
                + "s = createObject('component', 'Student').init('Bob');"
                + "writeOutput(p.describe() & '|' & s.describe() & '|' & p.getName() & '|' & Person::count);"
                + "writeOutput('|' & getMetadata(s).extends.name & '/' & getMetadata(s).extends.fullname & '|' & Person::scaled());"
                + "writeOutput('|' & listSort(structKeyList(p), 'text'));"
                + "</cfscript><cftry><cfset p.label()><cfcatch>|private</cfcatch></cftry>");
        // Traced: Bob's age keeps the default 0; scaled multiplies [1, 2] by count 2 to give 2,4;
        // the key list holds only public methods, so label is absent; calling label from the page
        // fails and the catch prints private.
        assertEquals("Person Ann (30)|Person Bob (0) student|Ann|2|Person/components.Person|2,4"
                + "|DESCRIBE,GETAGE,GETNAME,INIT,SETAGE,SETNAME|private", out.trim());
    }

    /** onMissingMethod gets the arguments of an argumentCollection, not the collection itself. */
    @Test
    void missingMethodGetsArguments() throws Exception
    {
        // The handler returns the called name and the sorted keys of the arguments it receives.
        PageRunner.write("components/Ghost.cfc", "component { function onMissingMethod(missingMethodName, missingMethodArguments) {"
                + " return missingMethodName & ':' & listSort(structKeyList(missingMethodArguments), 'text'); } }");
        // For fly, the struct collection's key a and the named argument B merge into A,B. For
        // swim, the array collection becomes positional arguments keyed 1 and 2.
        assertEquals("fly:A,B swim:1,2", PageRunner.page("components/ghost.cfm", "<cfset g = new Ghost()>"
                + "<cfoutput>#g.fly(argumentCollection={a: 1}, B=2)# #g.swim(argumentCollection=[1, 2])#</cfoutput>").trim());
    }

    /**
     * A component that leaves out a function of an interface it implements, or of one that
     * interface extends, can't be made; it takes the interface's default functions it doesn't define.
     */
    @Test
    void interfaceFunctionsMustBeDefined() throws Exception
    {
        PageRunner.write("components/IPet.cfc", "<cfinterface><cffunction name='fetch'><cfargument name='thing'></cffunction></cfinterface>");
        PageRunner.write("components/Dog.cfc", "component implements='IPet' { function fetch(thing) { return 'got ' & thing; } }");
        // Cat implements IPet but has no fetch, so making it must fail with the message checked
        // below.
        PageRunner.write("components/Cat.cfc", "component implements='IPet' { function nap() { return 1; } }");
        assertEquals("got ball", PageRunner.page("components/dog.cfm", "<cfoutput>#new Dog().fetch('ball')#</cfoutput>").trim());
        String out = PageRunner.page("components/cat.cfm", "<cfset c = new Cat()>");
        assertTrue(out.contains("The component components.Cat does not implement the function fetch of the interface IPet."), out);
        // an interface that extends others: their functions too, and instanceOf each
        PageRunner.write("components/IPal.cfc", "interface extends='IPet' { function play(); }");
        PageRunner.write("components/Pup.cfc", "component implements='IPal' { function fetch(thing) { return 1; } function play() { return 2; } }");
        // Kit defines play but not fetch, which IPal inherits from IPet, so it fails the same way
        // Cat does.
        PageRunner.write("components/Kit.cfc", "component implements='IPal' { function play() { return 2; } }");
        // isInstanceOf accepts both the short and the dotted name, and a Pup counts as an IPet
        // through IPal.
        assertEquals("YESYES", PageRunner.page("components/pup.cfm", "<cfset p = new Pup()><cfoutput>#isInstanceOf(p, 'IPet')##isInstanceOf(p, 'components.IPal')#</cfoutput>").trim());
        out = PageRunner.page("components/kit.cfm", "<cfset c = new Kit()>");
        assertTrue(out.contains("The component components.Kit does not implement the function fetch of the interface IPet."), out);
        // a function of an interface made with new says it can't be called, not the JVM's error
        out = PageRunner.page("components/ipet.cfm", "<cfset p = new IPet()><cfset p.fetch(1)>");
        // Calling a function on an instance of the interface itself gives the runtime's own
        // message.
        assertTrue(out.contains("The function fetch cannot be used on a value of type interface."), out);
        // a default function of the interface is the component's unless it defines its own
        PageRunner.write("components/IShape.cfc", "interface { function area(); default string function describe() { return 'area ' & area(); } }");
        PageRunner.write("components/Sq.cfc", "component implements='IShape' { function area() { return 4; } }");
        PageRunner.write("components/Own.cfc", "component implements='IShape' { function area() { return 1; } function describe() { return 'own'; } }");
        // Sq has no describe, so the interface default runs and calls Sq's area, giving "area 4";
        // Own's describe replaces the default and gives "own".
        assertEquals("area 4own", PageRunner.page("components/sq.cfm", "<cfoutput>#new Sq().describe()##new Own().describe()#</cfoutput>").trim());
    }
}
