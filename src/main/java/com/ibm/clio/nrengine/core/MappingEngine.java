/*
 * Builds and keeps the parts that source-to-target mappings are made of. compileSchema finds
 * atomic tableaux on each side of the schema, chases them with that side's constraints and keeps
 * each result with its canonical database. It then makes one skeleton for each source/target
 * tableau pair and records which skeletons may subsume others. compileSchema must run before value
 * correspondences are added, because adding them reads the tableaux, the databases and the
 * subsumption table. A correspondence that a skeleton accepts is passed on to the
 * ConstrainGroupGenerator, but only if the skeleton is not redundant; the query, query-graph and
 * state accessors all delegate to that generator.
 */
package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.MapRepresentation;
import com.ibm.clio.nrengine.chase.CanDB;
import com.ibm.clio.nrengine.chase.Hom;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.main.FunContainer;
import com.ibm.clio.nrengine.main.VCContainer;
import com.ibm.clio.nrengine.pcutil.CompiledVC;
import com.ibm.clio.nrengine.pcutil.ConstraintUtil;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.GeneratorList;
import com.ibm.clio.nrengine.syntax.exp.VC;
import com.ibm.clio.nrengine.syntax.meta.VCDeclaration;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Pair;
import com.ibm.clio.nrengine.util.Visitors;
import com.ibm.clio.nrengine.util.WallClock;

import java.util.BitSet;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tableau lists, canonical-database arrays and skeleton indexes are kept in step: a skeleton's Ui
 * and Uj are positions in _srcTableaux/_srcCanDBs and _trgTableaux/_trgCanDBs.
 */
public class MappingEngine {

	private static final boolean debug = false;

	/**
	 * Grows only by appending in compileSchema, so existing positions, and the skeletons that
	 * refer to them, stay valid.
	 */
	Vector _srcTableaux;
	Vector _trgTableaux;
	//inverse canonicalDBs
	CanDB[] _srcCanDBs;
	CanDB[] _trgCanDBs;

	/**
	 * Holds one skeleton for each (source index, target index) pair built so far;
	 * precomputeRedundantSkeletons relies on this to fill its index table.
	 */
	Vector _skeletons = new Vector();

	protected ConstrainGroupGenerator _constrGrGen = new ConstrainGroupGenerator();

	/**
	 * Built only by precomputeRedundantSkeletons, which runs only when both sides have tableaux.
	 */
	Hashtable _potentialRedundant; //key: skeleton, value: vector of skeletons that may subsume it
	/**
	 * Marks the skeletons that accepted the first VC of the most recent cluster; it is replaced on
	 * each addVCCluster call.
	 */
	BitSet addStatus;
	boolean inChocolateMode;

	public MappingEngine() {
		_srcTableaux = new Vector();
		_trgTableaux = new Vector();
		_srcCanDBs = new CanDB[0];
		_trgCanDBs = new CanDB[0];
		// True whenever the clio.chocolate system property is defined, whatever its value.
		inChocolateMode = System.getProperty("clio.chocolate") != null;
	}
	
	public void nextQueryState(Context ctx, int maxRecDepth) {
		_constrGrGen.next(_srcTableaux, _trgTableaux, ctx, maxRecDepth);
	}

	public void resetQueryState(Context ctx, int maxRecDepth) {
		_constrGrGen.reset(_srcTableaux, _trgTableaux, ctx, maxRecDepth);
	}	

	public int getNumOfStates() {
		return _constrGrGen.getNumOfMapInterpretations();
	}
	
	public int getNumOfQueries() {
		return _constrGrGen.getNumOfQueries();
    }

	/**
	 * Appends the tableaux of the newly added schema part to those already held, so it can run
	 * once per schema part; oldCtxSize is passed to the visitors so that they only look at the
	 * newer part of the context.
	 */
	public void compileSchema(String filename, Context ctx, VCContainer vcc, FunContainer funcs, int oldCtxSize, int schemaKind, int maxRecDepth, boolean alwaysOptional)   throws Exception {

		//examine source and target to identify atomic tableaux and constraints
		// side 1 is the source, side 2 is the target
		GeneratorListSchemaVisitor tblGenerator = new GeneratorListSchemaVisitor(maxRecDepth, alwaysOptional);
		// Each side gets its own fresh visitor; side 2 is scanned first.
		Vector trgTableaux = tblGenerator.findTableaux(ctx, 2, oldCtxSize);
		tblGenerator = new GeneratorListSchemaVisitor(maxRecDepth, alwaysOptional);
		Vector srcTableaux = tblGenerator.findTableaux(ctx, 1, oldCtxSize);
		Vector srcKeys = new Vector();
		Vector trgKeys = new Vector();

		int tabNo = srcTableaux.size() + trgTableaux.size();

		AtomicTableau tmpEmptyTbl;

		// A tableau with no generators and no conditions is put at index 0 only the first time a
		// side gains tableaux, so position 0 of each side always holds that empty tableau.
		if (_srcTableaux.size() == 0 && srcTableaux.size() != 0) {
			tmpEmptyTbl =
					new AtomicTableau(
							new GeneratorList(),
							new ConditionList());
			srcTableaux.insertElementAt(tmpEmptyTbl, 0);
		}

		if (_trgTableaux.size() == 0 && trgTableaux.size() != 0) {
			tmpEmptyTbl =
					new AtomicTableau(
							new GeneratorList(),
							new ConditionList());
			trgTableaux.insertElementAt(tmpEmptyTbl, 0);
		}
		AtomicTableau tableau;


		// Adding Variance (Source and Target) to Tableaux and updating data structures
		Vector tmpTableaux = new Vector();
		// Visitor arguments: [0] a context clone, [1] the context size, [2] a stack vector shared
		// by every call, [3] the schema kind. Slots 0 and 1 are refreshed for each tableau, so
		// changes the visitor makes to its context do not carry over to the next tableau.
		Object argArr[] = new Object[4];


		argArr[2] = new Vector();//stack
		argArr[3] = new Integer(schemaKind);
		int g, gmax = srcTableaux.size();
		for (g = 0; g < gmax; g++) {
			tableau = (AtomicTableau) srcTableaux.elementAt(g);
			argArr[0] = ctx.clone();
			argArr[1] = new Integer(ctx.size());
			tableau = (AtomicTableau) tableau.accept(Visitors.TypesVisitorVar, argArr);
			tmpTableaux.addElement(tableau);		
		}
		srcTableaux = tmpTableaux;

		tmpTableaux = new Vector();
		int gmax1 = trgTableaux.size();
		for (g = 0; g < gmax1; g++) {
			tableau = (AtomicTableau) trgTableaux.elementAt(g);
			argArr[0] = ctx.clone();
			argArr[1] = new Integer(ctx.size());
			tableau = (AtomicTableau) tableau.accept(Visitors.TypesVisitorVar, argArr);
			tmpTableaux.addElement(tableau);		
		}
		trgTableaux = tmpTableaux;

		// Chase all the source and target tableaux with the constraints
		WallClock.createAndStartClock("Chasing schema tableaux");
		Vector epcds;

		AtomicTableau at;
		CanDB db;

		// The chase can turn one tableau into several, each with its own canonical database;
		// positions in the two vectors of the returned pair match, so both lists below stay
		// parallel.
		epcds = ctx.collectConstraints(1, maxRecDepth);

		Vector tmpTblx = new Vector();
		Vector tmpTblxDB = new Vector();
		int imax = srcTableaux.size();
		for (int i = 0; i < imax; i++) {
			at = (AtomicTableau) srcTableaux.elementAt(i);
			Pair p = ConstraintUtil.chase(at, ctx, epcds, maxRecDepth);
			Vector v = (Vector) p.getFirst();
			Vector vDB = (Vector) p.getSecond();
			int lmax = v.size();
			for (int l = 0; l < lmax; l++) {
				at = (AtomicTableau) v.elementAt(l);
				db = (CanDB) vDB.elementAt(l);
				tmpTblx.add(at);
				tmpTblxDB.add(db);
			}
		}
		srcTableaux = tmpTblx;
		Vector srcTableauxDB = tmpTblxDB;

		tmpTblx = new Vector();
		tmpTblxDB = new Vector();
		epcds = ctx.collectConstraints(2, maxRecDepth);
		int imax1 = trgTableaux.size();
		for (int i = 0; i < imax1; i++) {
			at = (AtomicTableau) trgTableaux.elementAt(i);
			Pair p = ConstraintUtil.chase(at, ctx, epcds, maxRecDepth);
			Vector v = (Vector) p.getFirst();
			Vector vDB = (Vector) p.getSecond();
			int lmax = v.size();
			for (int l = 0; l < lmax; l++) {
				at = (AtomicTableau) v.elementAt(l);
				db = (CanDB) vDB.elementAt(l);
				tmpTblx.add(at);
				tmpTblxDB.add(db);
			}
		}
		trgTableaux = tmpTblx;
		Vector trgTableauxDB = tmpTblxDB;

		// Creating new skeletons
		int prevSkeletons = _skeletons.size();

		// New pairs only: new source × old target, old source × new target, and new × new. For
		// example, 2 old and 1 new source tableaux with 3 old and 2 new target tableaux give 1*3 +
		// 2*2 + 1*2 = 9 skeletons, since old × old pairs already exist.
		int skelSizeIncrease = srcTableaux.size() * _trgTableaux.size()
				+ _srcTableaux.size() * trgTableaux.size()
				+ srcTableaux.size() * trgTableaux.size();

		// setSize pads the vector with nulls; the loops below overwrite every padded slot, because
		// extraCounter ends at exactly the new size.
		_skeletons.setSize(_skeletons.size() + skelSizeIncrease);

		// Adding new skeletons
		int extraCounter = prevSkeletons;
		// These loops run before the member lists grow, so _srcTableaux.size() and
		// _trgTableaux.size() are still the old counts and serve as the offsets of the new
		// tableaux.
		for (int i = 0; i < srcTableaux.size(); i++)
			for (int j = 0; j < _trgTableaux.size(); j++)
				_skeletons.setElementAt(
						new Skeleton(
								i + _srcTableaux.size(),
								j),
								extraCounter++);
		for (int i = 0; i < _srcTableaux.size(); i++)
			for (int j = 0; j < trgTableaux.size(); j++)
				_skeletons.setElementAt(
						new Skeleton(
								i,
								j + _trgTableaux.size()),
								extraCounter++);
		for (int i = 0; i < srcTableaux.size(); i++)
			for (int j = 0; j < trgTableaux.size(); j++)
				_skeletons.setElementAt(
						new Skeleton(
								i + _srcTableaux.size(),
								j + _trgTableaux.size()),
								extraCounter++);


		// Appends the new tableaux after the old ones, matching the offsets used for the skeletons
		// above.
		int oldSize = _srcTableaux.size();
		_srcTableaux.setSize(oldSize + srcTableaux.size());
		int imax2 = srcTableaux.size();
		for (int i = 0; i < imax2; i++) {
			_srcTableaux.setElementAt(srcTableaux.elementAt(i), i + oldSize);
		}

		oldSize = _trgTableaux.size();
		_trgTableaux.setSize(oldSize + trgTableaux.size());
		int imax3 = trgTableaux.size();
		for (int i = 0; i < imax3; i++) {
			_trgTableaux.setElementAt(trgTableaux.elementAt(i), i + oldSize);
		}

		// Grows the database array to the new tableau count, keeping old entries at their indexes
		// and putting the new ones after them, parallel to _srcTableaux.
		CanDB[] newArr = new CanDB[_srcTableaux.size()];
		int imax4 = _srcCanDBs.length;
		for (int i = 0; i < imax4; i++) {
			newArr[i] = _srcCanDBs[i];
		}
		int imax5 = srcTableauxDB.size();
		for (int i = 0; i < imax5; i++) {
			newArr[i + _srcCanDBs.length] = (CanDB) srcTableauxDB.elementAt(i);
		}
		_srcCanDBs = newArr;

		newArr = new CanDB[_trgTableaux.size()];
		int imax6 = _trgCanDBs.length;
		for (int i = 0; i < imax6; i++) {
			newArr[i] = _trgCanDBs[i];
		}
		int imax7 = trgTableauxDB.size();
		for (int i = 0; i < imax7; i++) {
			newArr[i + _trgCanDBs.length] = (CanDB) trgTableauxDB.elementAt(i);
		}
		_trgCanDBs = newArr;

		// Adding correspondences
		VCDeclaration vcDecl;
		VC vc;
		String name;
		CompiledVC compiledVC;
		int m, n;
		// Every VC in the container is offered only to the skeletons made in this call; older
		// skeletons already hold it. srcMatched and trgMatched are fresh for each VC, sized to the
		// full tableau counts, and shared by all skeletons that see that VC.
		for (int k = 0; k < vcc.size(); k++) {
			vcDecl = vcc.elementAt(k);
			vc = vcDecl.getVC();
			name = vcDecl.getName();
			
			compiledVC = new CompiledVC();
			compiledVC.build(vc,ctx,maxRecDepth);

			m = _srcTableaux.size();
			n = _trgTableaux.size();

			Vector[] srcMatched = new Vector[m];
			Vector[] trgMatched = new Vector[n];
			for (int i = prevSkeletons; i < _skeletons.size(); i++) {
				((Skeleton) _skeletons.elementAt(i)).addVC(
						name,
						vc,
						compiledVC,
						_srcTableaux,
						_trgTableaux,
						_srcCanDBs,
						_trgCanDBs,
						srcMatched,
						trgMatched);
			}
		}
		
		// prevSkeletons tells the generator where the skeletons added by this call begin.
		_constrGrGen.enhance(_skeletons, vcc, 
							prevSkeletons, 
							_srcTableaux, _trgTableaux, 
							ctx, maxRecDepth);
		// Determine redundant skeletons
		if (_trgTableaux.size() > 0 && _srcTableaux.size()>0) 
			precomputeRedundantSkeletons();
	}


	// Creates the table of potentially redundant skeletons
	// using injective homomorphisms between the canonical databases of the source and of the target tableaux
	private void precomputeRedundantSkeletons() {

		// For skeleton (i, j), any skeleton whose source database receives an injective
		// homomorphism from DB i, and whose target database receives one from DB j, may be
		// subsumed by (i, j).
		int m = _srcTableaux.size();
		int n = _trgTableaux.size();
		int numOfSkeletons = _skeletons.size();
		_potentialRedundant = new Hashtable(100);
		// Looks up a skeleton by its (Ui, Uj) pair; this needs exactly one skeleton for each pair.
		Skeleton[][] SkIndex = new Skeleton[m][n];
		Skeleton sk,sk1,sk2;
		int i,i1,j,j1,c1,c2, k;
		CanDB DBi, DBi1, DBj, DBj1;

		for (k=0; k<numOfSkeletons; k++) {
			sk = (Skeleton) _skeletons.elementAt(k);
			i = sk.getUi();
			j = sk.getUj();
			SkIndex[i][j] = sk;			
		}

	
		// Entry i lists i itself plus every index whose canonical database receives an injective
		// homomorphism from database i; each pair is tested in both directions.
		Vector[] srcSubTableau = new Vector[m];
		Vector[] trgSubTableau = new Vector[n];

		for (i=0; i<m; i++) srcSubTableau[i]= new Vector();
		for (j=0; j<n; j++) trgSubTableau[j]= new Vector();

		for (i = 0; i < m; i++) {
			srcSubTableau[i].addElement(new Integer(i));
			for (i1 = i + 1; i1 < m; i1++) {
				DBi = _srcCanDBs[i];
				DBi1 = _srcCanDBs[i1];
				// Search starts from an empty Hom at position 0; a non-empty result means a
				// homomorphism was found.
				Vector homs = Hom.findFirstInjectiveHom(new Hom(0), 0, DBi, DBi1);
				if (homs.size() != 0) {
					srcSubTableau[i].addElement(new Integer(i1));
				}
				homs = Hom.findFirstInjectiveHom(new Hom(0), 0, DBi1, DBi);
				if (homs.size() != 0) {
					srcSubTableau[i1].addElement(new Integer(i));
				}
			}
		}
			
		for (j = 0; j < n; j++) {
			trgSubTableau[j].addElement(new Integer(j));
			for (j1 = j + 1; j1 < n; j1++) {
				  DBj = _trgCanDBs[j];
				  DBj1 = _trgCanDBs[j1];
				Vector homs =Hom.findFirstInjectiveHom(new Hom(0),0, DBj, DBj1);
				if (homs.size() != 0) {			
					trgSubTableau[j].addElement(new Integer(j1));
				}
				homs = Hom.findFirstInjectiveHom(new Hom(0),0, DBj1, DBj);
				if (homs.size() != 0) {
					trgSubTableau[j1].addElement(new Integer(j));
				}
			}
		}
			
		// For example, if source DB 0 maps injectively into DB 1, skeleton (0, j) is recorded as a
		// possible subsumer of (1, j). Whether it really subsumes is decided later by
		// isSubsumedBy, once VCs are present.
		for (k=0; k<numOfSkeletons; k++) {			
			sk1 = (Skeleton) _skeletons.elementAt(k);
			i = sk1.getUi();
			j = sk1.getUj();
			for (c1=0; c1<srcSubTableau[i].size(); c1++) 
				for (c2=0; c2<trgSubTableau[j].size(); c2++) {
					i1 = ((Integer) srcSubTableau[i].elementAt(c1)).intValue();
					j1 = ((Integer) trgSubTableau[j].elementAt(c2)).intValue();
					sk2 = SkIndex[i1][j1];
					// A skeleton is never listed as a subsumer of itself.
					if ((i == i1) && (j == j1)) continue;
					Vector list = (Vector) _potentialRedundant.get(sk2);
					if (list==null) {
						list = new Vector();
						_potentialRedundant.put(sk2, list);
					}
					list.add(sk1); 
				}
		}

	}

	public QueryGraph getQueryGraph(int index) {
		return _constrGrGen.getQueryGraphForQuery(index);
	}

	
	public QueryGraph[] getQueryGraphs() {
		return _constrGrGen.getQueryGraphs();
	}
	
	public QueryGraph[] getQueryGraphs(int[] indexes) {
		return _constrGrGen.getQueryGraphs(indexes);
	}
	
	/**
	 * Adds a cluster of VCs; the first VC selects the skeletons, the remaining ones are added to those skeletons.
	 * @param vcs VCs to be added
	 * @return true if the first VC applies to at least one non-redundant skeleton
	 */
	public boolean addVCCluster(Vector vcs, Context ctx, int maxRecDepth) {
		
		// Only this first VC chooses skeletons; the rest of the cluster follows the choice made
		// here.
		VC vc = (VC) vcs.firstElement();
		String name; 
		int numOfSkeletons = _skeletons.size();
		addStatus = new BitSet(numOfSkeletons);
		BitSet redundant = new BitSet(numOfSkeletons);
		
		boolean somethingAdded = false;
		Skeleton skeleton;
		int countRedundant = 0;

		int m = _srcTableaux.size();
		int n = _trgTableaux.size();
		Vector[] srcMatched = new Vector[m];
		Vector[] trgMatched = new Vector[n];
		
		CompiledVC compiledVC = new CompiledVC();
		compiledVC.build(vc,ctx,maxRecDepth);
		
		// Every skeleton is tried; srcMatched and trgMatched are shared by all these calls.
		for (int i = 0; i < numOfSkeletons; i++) {

			skeleton = (Skeleton) _skeletons.elementAt(i);
			boolean added = skeleton.addVC(vc.getName(), vc, compiledVC, _srcTableaux, _trgTableaux, _srcCanDBs, _trgCanDBs, srcMatched, trgMatched);
			if (added) {
				addStatus.set(i);
				somethingAdded = true;
			}
		}
		
		// If no skeleton accepted the VC, nothing reaches the graph generator.
		if (!somethingAdded) return false;
		
		//
		//  Now with the vcc added, confirm which of the added and newly added skeletons are NOT redundant
		//  and then pass them to the graph structure
		
		somethingAdded =false;
		countRedundant = 0;

		// An accepting skeleton is redundant as soon as one of its recorded possible subsumers
		// subsumes it; the first match ends the search.
		for (int i=0; i<numOfSkeletons; i++) {
			if (addStatus.get(i)) {
				Skeleton sk1 = ((Skeleton) _skeletons.elementAt(i));
				Vector otherSks = (Vector) _potentialRedundant.get(sk1);
				if (otherSks == null) //no other potential subsuming skeletons
					continue;
				for (int j=0; j<otherSks.size(); j++) {
					Skeleton sk2 = (Skeleton) otherSks.elementAt(j);
					if (sk1.isSubsumedBy(sk2)) {
						redundant.set(i);
						countRedundant++;
						break;
					}
				}
			}
		}
		
		// Non-redundant skeletons are passed on with the batch flag set.
		for (int i=0; i<numOfSkeletons; i++) {
			
			if (addStatus.get(i) && !redundant.get(i)) {
				skeleton = (Skeleton) _skeletons.elementAt(i);	
				name = vc.getName();
				_constrGrGen.newVCadded(skeleton, name, _srcTableaux, _trgTableaux, ctx, true, maxRecDepth); // add it as a batch
				somethingAdded = true;
			}
		}
		
		int s = vcs.size();
		// The remaining VCs get the same addStatus and redundant sets, so they are offered only to
		// skeletons picked by the first VC, and redundancy is not computed again. The return value
		// reflects only the first VC.
		for (int v=1; v<s; v++) {
			vc = (VC) vcs.elementAt(v);	
			myAddVC(vc.getName(), vc, ctx, true, addStatus, redundant, srcMatched, trgMatched, maxRecDepth);	
		}


		return somethingAdded;

	}
	
	
	private BitSet matchVCToSkeletons(String name, VC vc) {
		
		return null;
	}
	
	/*
	 * this function is for adding VCs for ONE VC
	 */
	public boolean myAddVC(String name, VC vc, Context ctx, boolean batch, int maxRecDepth) {

		// Passing nulls makes the full version try every skeleton and compute redundancy itself.
		return myAddVC(name, vc, ctx, batch, null, null, null, null, maxRecDepth);
		
	}
	
	/**
	 * If addStatus is given, only its set bits are tried; the bit's old value goes to addVC as its
	 * last argument. A bit set before stays set even if addVC now returns false, so such a
	 * skeleton still reaches the generator unless it is redundant.
	 */
	protected boolean myAddVC(String name, VC vc, Context ctx, boolean batch, BitSet addStatus, BitSet redundant, 
							  Vector[] srcMatched, Vector[] trgMatched, int maxRecDepth) {
		
		int numOfSkeletons = _skeletons.size();
		
		boolean addStatusGiven = true;
		if (addStatus==null) {
			addStatus = new BitSet(numOfSkeletons);
			addStatusGiven = false;
		}
		
		boolean redundantGiven =true;
		if (redundant==null) {
			redundant = new BitSet(numOfSkeletons);
			redundantGiven = false;
		}
		
		boolean somethingAdded = false;
		Skeleton skeleton;
		int countRedundant = 0;
		CompiledVC compiledVC = new CompiledVC();
		compiledVC.build(vc,ctx,maxRecDepth);

		int m = _srcTableaux.size();
		int n = _trgTableaux.size();
		if (srcMatched==null)  
			srcMatched = new Vector[m];
		
		if (trgMatched==null)
			trgMatched = new Vector[n];
		for (int i = 0; i < numOfSkeletons; i++) {
			
			if (addStatusGiven && !addStatus.get(i))
				continue;
			
			skeleton = (Skeleton) _skeletons.elementAt(i);
			boolean added = skeleton.addVC(name, vc, compiledVC, _srcTableaux, _trgTableaux, _srcCanDBs, _trgCanDBs, srcMatched, trgMatched, addStatus.get(i));
			if (added) {
				addStatus.set(i);
			}
		}
		
		//
		//  Now with the vc added, confirm which of the added and newly added skeletons are NOT redundant
		//  and then pass them to the graph structure
		countRedundant = 0;
		


		// Runs only when the caller gave no redundant set; otherwise the caller's set is used as
		// it is.
		if (!redundantGiven)
			for (int i=0; i<numOfSkeletons; i++) {
				if (addStatus.get(i)) {
					Skeleton sk1 = ((Skeleton) _skeletons.elementAt(i));
					Vector otherSks = (Vector) _potentialRedundant.get(sk1);
					if (otherSks == null) //no other potential subsuming skeletons
						continue;
					for (int j=0; j<otherSks.size(); j++) {
						Skeleton sk2 = (Skeleton) otherSks.elementAt(j);
						if (sk1.isSubsumedBy(sk2)) {
							redundant.set(i);
							countRedundant++;
							break;
						}
					}
				}
			}
		
		// Every skeleton that is marked in addStatus and not marked redundant is passed to the
		// generator.
		for (int i=0; i<numOfSkeletons; i++) {
			if (addStatus.get(i) && !redundant.get(i)) {

				skeleton = (Skeleton) _skeletons.elementAt(i);
				
				_constrGrGen.newVCadded(skeleton, name, _srcTableaux, _trgTableaux, ctx, batch, maxRecDepth);
				somethingAdded = true;

			}
		}

		return somethingAdded;		
		
	}

	/**
	 * Every skeleton holding the VC is updated, in batch mode too (a batch updates the functions
	 * only after all its clusters were added).
	 */
	public void updateVCExpr(VC vc, Context ctx, boolean batch, int maxRecDepth) {
		// A skeleton counts as holding the VC if it has constraints stored under the VC's name;
		// only those skeletons recompute their plans, and the generator is then updated once for
		// all of them.
		String name = vc.getName();
		int imax = _skeletons.size();
		for (int i=0; i<imax; i++) {
			Skeleton skel = (Skeleton) _skeletons.elementAt(i);
			AssociativeArray vcs = skel.getVCs();
			Vector constraints = (Vector) vcs.getElement(name);
			if (constraints!=null) {//skeleton contains a vc with the updated constraint name
				skel.recomputeVCPlans(name, vc, _srcTableaux, _trgTableaux);
			}
		}
		_constrGrGen.updateVCExpr(vc, ctx, _srcTableaux, _trgTableaux, batch, maxRecDepth);
	}
	
	//updates mapping queries whose 'condition' is dirty
	public void updateDirtySkeletons(Context ctx, int maxDepth) {
		_constrGrGen.updateDirtySkeletons(_srcTableaux,_trgTableaux,ctx, maxDepth);
		
	}
	
	/**
	 * For each skeleton the generator drops the VC first, while the skeleton still holds it, and
	 * only then is it removed from the skeleton. The dirty-skeleton pass afterwards is given this
	 * engine.
	 */
	public void removeValueCorrespondence(VC vc, Context ctx, int maxDepth) {
		
		Skeleton skeleton;
		int s = _skeletons.size();
		for (int i=0; i<s; i++) {
			skeleton = (Skeleton) _skeletons.elementAt(i);
			_constrGrGen.deleteVCFromSkeleton(vc, skeleton, ctx);
			skeleton.remove(vc);
		}
		
		_constrGrGen.updateDeleteDirtySkeletons(this, _srcTableaux, _trgTableaux,ctx, maxDepth);
		
	}

	/**
	 * 
	 * @param skeleton
	 * @return true if skeleton is subsumed by another skeleton in the mapping engine 
	 */
	protected boolean isSkeletonSubsumed(Skeleton skeleton) {
		
		// Same test as the redundancy loops: false when no possible subsumer is recorded, true at
		// the first one that subsumes the skeleton.
		Vector otherSks = (Vector) _potentialRedundant.get(skeleton);
		if (otherSks==null)
			return false;
		for (int j=0; j<otherSks.size(); j++) {
			Skeleton otherSk = (Skeleton) otherSks.elementAt(j);
			if (skeleton.isSubsumedBy(otherSk)) {
				return true;
			}		
		}
		return false;
	}


	/**
	 * info chooses what is dumped into buf; any value other than the four handled here throws a
	 * RuntimeException.
	 */
	public void debugPrint(String info, StringBuffer buf, Context ctx) {
		int i;
		if (info.equals("Skeletons")) {
			buf.append("Skeletons\n");
			for (i = 0; i < _skeletons.size(); i++) {
				buf.append(""+ i + ". ");
				((Skeleton) _skeletons.elementAt(i)).toString(
						0,
						buf);
			}
			return;
		}
		if (info.equals("Tableaux")) {
			buf.append("Tableaux\n");
			for (i = 0; i < _srcTableaux.size(); i++) {
				buf.append("\n\nSource Tableau "+i+"\n");
				((AtomicTableau)_srcTableaux.elementAt(i)).toString(0, buf, 0, ctx);
			}
			for (i = 0; i < _trgTableaux.size(); i++) {
				buf.append("\n\nTarget Tableau "+i+"\n");			
				((AtomicTableau)_trgTableaux.elementAt(i)).toString(0, buf, 0, ctx);
		 }
			return;
		}
		if (info.equals("GetMapConfState")) {
			_constrGrGen.toString(0, buf, ctx);
			return;
		}
		if (info.equals("DumpQueryGraphs")) {
			// Writes no text into buf; the generator is given the prefix "zMapQuery".
			_constrGrGen.dumpQueryGraphs("zMapQuery");
			return;
		}
		throw new RuntimeException(
				"I do not know what to do with " + info);
	}

	public Vector getEqSAndTClasses(int q, int side, Context ctx) {
		QueryGraph g = _constrGrGen.getQueryGraphForQuery(q);
		// No graph for query q gives null instead of an equivalence-class vector.
		if (g==null) {
			return null;
		}
		else {
			return g.getEqSAndTClasses(side, ctx);
		}
	}
	
	public MapRepresentation getValueForElement(Vector v, String targetXPath, int q, Context ctx) {
		return _constrGrGen.getValueForElement(v, targetXPath, q, ctx);
	}
	
	public Collection getValueCorrespondences(int qIndex){
		return _constrGrGen.getValueCorrespondences(qIndex);
	}

	public Vector getVCNamesForQuery(int k) {
		return _constrGrGen.getVCNamesForQuery(k);				
	}
	
	
	public String getQueryRules(int[] indexes, Context ctx) {
		
		QueryGraph[] qgraphs = getQueryGraphs(indexes);
		StringBuffer buf = new StringBuffer();
		buf.append("\n");
		// Banners number positions in the returned array, not the query indexes that were
		// requested.
		for (int i=0; i<qgraphs.length; i++) {
			buf.append("=====================[ "+i+" ]====================\n");
			buf.append(qgraphs[i].toRule(ctx)+"\n");
		}
		
		return buf.toString();
		
	}
}
